/*
 * OutputStream over an HttpTunnel. Every write goes to the tunnel's array form while holding this
 * stream's lock, and finalize closes the tunnel when the object is collected.
 */
import java.io.IOException;
import java.io.OutputStream;

public class SslOutputStream extends OutputStream {

	public HttpTunnel stream;
	public byte buffer[];
	
	public SslOutputStream( HttpTunnel stream ) {
	
		this.stream = stream;
		// One-byte scratch array reused by write(int); the lock keeps two threads from filling it
		// at once.
		buffer = new byte[1];
		
	}
	
	final public void finalize()   throws Throwable {
	
		close();
		
	}	

	final synchronized public void write(int b) throws IOException {
	
		// Maps 128 to 255 onto -128 to -1; the byte cast below alone gives the same result, so 200
		// becomes -56 either way.
		if ( b > 127 ) b -= 256;
		
		buffer[0] = (byte)b;
		stream.write( buffer, 0, 1 );
		
	}
	
	final synchronized public void write(byte b[]) throws IOException {
	
		stream.write( b, 0, b.length );
		
	}
	
	final synchronized public void write(byte b[], int off, int len) throws IOException {
		
		stream.write( b, off, len );	
			
	}
	
	final public void close() throws IOException {
	
		stream.close();
		
	}	 
}
