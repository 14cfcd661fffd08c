/*
 * InputStream view of an HttpTunnel. available and each read form forward to the tunnel while
 * holding this stream's lock, so two reads through one SslInputStream never overlap. close takes
 * no lock, and finalize closes the tunnel when the object is collected.
 */
import java.io.IOException;
import java.io.InputStream;

public class SslInputStream extends InputStream {

	public HttpTunnel stream;

	public SslInputStream( HttpTunnel stream ) {
	
		this.stream = stream;
		
	}
	
	final public void finalize()   throws Throwable {
	
		close();
		
	}	
	
	final synchronized public int available() throws IOException {
	
		return stream.available();
		
	}
		
	final synchronized public int read() throws IOException {
	
		return stream.read();
		
	}		
		
	final synchronized public int read(byte buf[]) throws IOException {
	
		return stream.read(buf);
	
	}
	
	final synchronized public int read(byte buf[], int off, int len) throws IOException {
	
		return stream.read(buf, off, len);
	
	}
	
	final public void close() throws IOException {
	
		stream.close();
		
	}	
}
