import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads one URL on its own thread. Callers poll status, then read data and text once it is 2.
 */
public final class HttpFetcher extends Thread {
	
	
  // state of the download request:
  // 0 loading, 1 connected, 2 done, 3 error, 4 error (connection closed)
  public volatile int status;
  
  // the downloaded bytes
  public byte[] data = null;
  
  // the downloaded text
  public String text;


  // the actual URL being downloaded
  private String url;


	// ---------------------------------------------------------------------------------------------  
  public final void fetch(final String url) {
    this.url = url;
    this.status = 0;
    // run executes on the new thread, so fetch returns at once.
    new Thread(this).start();
  } // ***endmethod


	// ---------------------------------------------------------------------------------------------
  public final void run() {
	  try {
      download(this.url);
    } catch(IOException ex) {
    }
  } // ***endmethod


  // --------------------------------------------------    
  private void download(final String url) throws IOException {
    
    HttpConnection hc = null;
    InputStream in = null;
    
    try {
        
      hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
      hc.setRequestProperty("User-Agent", "Profile/MIDP-1.0, Configuration/CLDC-1.0");
      hc.setRequestProperty("Content-Language", "en-US");
      hc.setRequestMethod(HttpConnection.GET);

      if(hc.getResponseCode() == HttpConnection.HTTP_OK) {

        status = 1;
        in = hc.openInputStream();

        int length = (int) hc.getLength();

        // A known length is read into one buffer, looping because read may return fewer bytes than
        // asked. Otherwise the array grows by one byte per read.
        if(length >= 0) { // Get content's size if it is a known number
          int actual = 0, bytesread = 0;
          data = new byte[length];

          while((bytesread != length) && (actual != -1)) {
            actual = in.read(data, bytesread, length - bytesread);
            bytesread += actual;
          } // ***endwhile

          if(actual == -1) { // the stream ended before the whole content came
            throw new IOException("Connection closed early");
          } // ***endif
          
        } else { // Otherwise get size dynamically
          data = new byte[0];
          int ch;

          while((ch = in.read()) != -1) {
            data = TextRenderer.growArray(data, data.length, 1);
            data[data.length - 1] = (byte) ch;
          } // ***endwhile
        } // ***endif
        
        this.text = decodeText(); // keep the downloaded data as a String

        this.status = 2;

      } else {
        this.status = 3; // any answer but OK is an error
      } // ***endif
      

    } catch(Exception ex) {
      // error occurred while file transfer was in progress
      this.status = 3;
      data = null;

    } finally {

        if(in != null) {
          in.close();
        } // ***endif

        if(hc != null) {
        	hc.close();
          
          // After the connection is closed a failure changes from 3 to 4, so 4 marks an error
          // whose cleanup has finished.
          if(this.status == 3) {
            this.status = 4;
          } // ***endif
          
        } // ***endif
        
      System.gc();
      
    } // ***endtry

  } // ***endmethod

  
	// ---------------------------------------------------------------------------------------------  
  private String decodeText() {

    // A null decode becomes the empty string; otherwise surrounding whitespace is trimmed.
    String decodedString = TextRenderer.decodeString(data);
    
    if(decodedString == null) {
      return "";
    } else {
      return decodedString.trim();
    } // ***endif
    
  } // ***endmethod

} // ***endclass
