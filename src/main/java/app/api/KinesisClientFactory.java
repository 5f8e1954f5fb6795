/*
 * Builds an Amazon Kinesis client for the Tokyo region. Its credentials come from assuming a fixed
 * IAM role through STS, and the base keys for that call are decrypted at runtime from an embedded
 * ciphertext. createClient reads the role session name from app resources, so App.appContext must
 * already be set.
 */
package app.api;

import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.dorrinia.jguidest.R;
import jp.lordarex.App;

public class KinesisClientFactory {

    public static KinesisClientFactory instance;

    public final AmazonKinesisClient createClient() {
        // ロールARNのMD5の先頭8バイトをDES鍵として、埋め込まれた認証情報を復号する
        String secret = "arn:aws:iam::AWS_ACCOUNT_ID:role/prd_machi_put_record_app";
        BasicAWSCredentials awsCreds = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(secret.getBytes());
            // DES takes an 8-byte key, so only the first 8 bytes of the 16-byte MD5 digest are
            // kept.
            byte[] key = Arrays.copyOfRange(md.digest(), 0, 8);
            SecretKeySpec genKey = new SecretKeySpec(key, "DES");
            // Without a mode or padding in the transformation name, the provider's default mode
            // and padding for DES are used.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, genKey);
            final String encryptStr = "JweJAM0uWOyR/C4bg6IGARAwWnBEMtJnAkR6E+UwuSfJrPHbTP5YNX98F4pqIdIsQ+LSTcZoaIUxA/+sM9VqUw==";
            byte[] str = cipher.doFinal(Base64.decode(encryptStr, Base64.NO_WRAP));
            // The decrypted text must hold the access key and the secret key separated by one
            // space; index 0 is the access key and index 1 is the secret key.
            String[] splitStr = new String(str).split(" ");
            final String accessKey = splitStr[0]; // アクセスキー
            final String secretKey = splitStr[1]; // シークレットキー
            awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        } catch (Exception e) {
            e.getMessage();
        }

        // ロールセッション名
        String kinesisPutRole = App.appContext.getResources().getString(R.string.kinesis_put_role);
        STSAssumeRoleSessionCredentialsProvider sts = new STSAssumeRoleSessionCredentialsProvider(awsCreds
                , "arn:aws:iam::AWS_ACCOUNT_ID:role/prd_machi_put_record_app" // ロールARN
                , kinesisPutRole);
        // The client is built from the one set of session credentials returned here, not from the
        // provider itself.
        AmazonKinesisClient amazonKinesisClient = new AmazonKinesisClient(sts.getCredentials());
        amazonKinesisClient.setRegion(RegionUtils.getRegion(Regions.AP_NORTHEAST_1.getName()));
        return amazonKinesisClient;
    }
}
