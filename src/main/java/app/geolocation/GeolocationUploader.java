package app.geolocation;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordRequest;

import app.api.KinesisClientFactory;
import e.a.util.LocationJson;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import jp.dorrinia.jguidest.R;
import jp.lordarex.App;
import jp.lordarex.entity.Geolocation;

/**
 * Sends every Geolocation row in the default Realm to Kinesis and deletes each row once its put
 * call returns.
 */
public class GeolocationUploader {
  public static GeolocationUploader instance = new GeolocationUploader();

  /**
   * Loads all geolocation data retained on the device.
   */
  public final List<Geolocation> loadPending() {
    Realm defaultInstance = Realm.getDefaultInstance();
    RealmQuery<Geolocation> query = defaultInstance.where(Geolocation.class);
    return query.findAll();
  }

  /**
   * Uploads pending geolocation data.
   */
  public void uploadPending() {
    // Copies the query results into a separate list before the loop starts deleting matching rows.
    final RealmList<Geolocation> geolocations = new RealmList<>();

    geolocations.addAll(loadPending());
    // Uploads to Amazon Kinesis.
    if (KinesisClientFactory.instance == null) {
      KinesisClientFactory.instance = new KinesisClientFactory();
    }
    KinesisClientFactory factory = KinesisClientFactory.instance;
    try {
      PutRecordRequest request = new PutRecordRequest();
      request.setStreamName("prd_jtg_geolocation");
      // Every record in a run uses this same partition key from resources.
      request.setPartitionKey(App.appContext.getString(R.string.kinesis_partition_key));

      AmazonKinesisClient client = factory.createClient();
      Iterator<Geolocation> it = geolocations.iterator();
      Geolocation geolocation;

      while (it.hasNext()) {
        geolocation = it.next();
        // One request object is reused; only the data changes per record, so the stream name and
        // partition key stay fixed.
        request.setData(ByteBuffer.wrap(LocationJson.toJson(geolocation).getBytes()));

        try {
          // The row is deleted only after this call returns without an exception.
          client.putRecord(request);

          // Remove the uploaded record from the local database
          Realm defaultInstance = Realm.getDefaultInstance();
          defaultInstance.beginTransaction();
          // Only this row goes: another row with the same acquiredDatetime is still to be sent.
          geolocation.deleteFromRealm();
          defaultInstance.commitTransaction();
          defaultInstance.close();

        } catch (AmazonServiceException ase) {
          // A service error stops the loop; this row and all later ones stay stored for the next
          // run.
          break;
        } catch (AmazonClientException ace) {
          // A client error keeps this row stored and moves on to the next one.
        }
      }

    } catch (Exception e) {
      // Any other exception ends the run; rows already sent stay deleted.
    }
  }

}
