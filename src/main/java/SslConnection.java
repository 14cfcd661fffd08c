/*
 * Connection backed by an SslEngine, with every accessor and setServerName passed to that engine.
 * The engine is built in the constructor, so any failure there reaches ConnectionFactory, which
 * then switches to FallbackConnection.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class SslConnection extends Connection {

	public SslEngine engine;

	public SslConnection( Socket socket, InputStream is, OutputStream os ) throws IOException {

		this.engine = new SslEngine( socket, is, os );

	}

	public final OutputStream getOutputStream() throws IOException {

		return  engine.getOutputStream();

	}

	public final InputStream getInputStream() throws IOException {

		return engine.getInputStream();

	}


	public final Vector getCertificates () throws Exception {

		return engine.getCertificates();

	}

	public final String getCipherName() throws IOException {

		return engine.getCipherName();

	}

	public final void setServerName( String serverName ) throws Exception {

		engine.setServerName( serverName );

	}
}
