/*
 * Base type for a secured connection. Each accessor returns null and setServerName does nothing
 * unless a subclass overrides it, as SslConnection and FallbackConnection do.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class Connection {

	public OutputStream getOutputStream() throws IOException {

		return null;

	}

	public InputStream getInputStream() throws IOException {

		return null;

	}


	public Vector getCertificates () throws Exception {

		return null;

	}

	public String getCipherName() throws IOException {

		return null;

	}

	public void setServerName( String serverName ) throws Exception {

		// optional

	}
}
