/*
 * Java-WebSocket client that prints each connection event to standard output and forwards it to
 * the attached WebActivity's wsOnOpen, wsOnMessage, wsOnError or wsOnClose. With no activity
 * attached, events are only printed. Any exception thrown by the activity's handler is swallowed,
 * so it never propagates back into the library's callback.
 */
package jp.co.seltazo.html5app;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class MyWebSocketClient extends WebSocketClient
{

	private WebActivity _webActivity;

	public MyWebSocketClient(URI serverURI)
	{
		super(serverURI);
	}

	public MyWebSocketClient(URI serverUri, Draft draft)
	{
		super(serverUri, draft);
	}

	/**
	 * Attach the activity before connecting; onOpen fired earlier would find no activity and not
	 * be forwarded.
	 */
	public void setWebActivity(WebActivity activity)
	{
		this._webActivity = activity;
	}

	@Override
	public void onClose(int code, String reason, boolean remote)
	{
		System.out.println("Connection closed by " + (remote ? "remote peer" : "us"));
		if ( _webActivity != null )
		{
			try
			{
				_webActivity.wsOnClose(code, reason, remote);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onError(Exception ex)
	{
		ex.printStackTrace();
		if ( _webActivity != null )
		{
			try
			{
				_webActivity.wsOnError(ex);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onMessage(String message)
	{
		System.out.println("received: " + message);
		if ( _webActivity != null )
		{
			try
			{
				_webActivity.wsOnMessage(message);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake)
	{
		System.out.println("opened connection");
		if ( _webActivity != null )
		{
			try
			{
				_webActivity.wsOnOpen();
			} catch (Exception e) {
			}
		}
	}
}
