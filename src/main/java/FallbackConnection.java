/*
 * Adapts a TlsClient to Connection by delegation. The handshake runs inside the constructor, so
 * construction waits on the network and a failed handshake surfaces as its IOException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class FallbackConnection extends Connection {

	public TlsClient session;
	public Socket socket;

	public FallbackConnection( Socket socket, InputStream is, OutputStream os ) throws IOException {

		this.socket = socket;
		this.session = new TlsClient( is, os );

	}

	public final OutputStream getOutputStream() throws IOException {

		return  session.getOutputStream();

	}

	public final InputStream getInputStream() throws IOException {

		return session.getInputStream();

	}


	public final Vector getCertificates () throws Exception {

		return session.getCertificates();

	}

	public final String getCipherName() throws IOException {

		return session.getCipherName();

	}

	/**
	 * Does nothing, so the server name never reaches the TlsClient.
	 */
	public final void setServerName( String serverName  ) throws Exception {

	}
}
