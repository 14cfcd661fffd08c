/*
 * Builds an SslConnection, and if that throws anything, Errors included, builds a
 * FallbackConnection from the same socket and streams.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectionFactory {

	public static Connection create( Socket socket, InputStream is, OutputStream os ) throws IOException {

		try
		{
		    return new SslConnection( socket, is, os );
		}
		catch( Throwable e)
		{
		    return new FallbackConnection( socket, is, os );
		}
		

	}
}
