/*
 * Downloads an HTTP resource on a background thread into a byte array and tells a GameCanvas
 * listener about progress through numbered events. fetch percent-encodes the URL and starts a
 * thread over this object, whose run calls download. download sends headers chosen by
 * GameMidlet.game.serverIndex, rejects any status but 200, then reads the body a byte at a time
 * into a growing buffer. Events are 0 at start, 2 as the percentage changes, 1 when done and 3 on
 * failure; getText then decodes the bytes received.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader extends Thread
{
    /**
     * Holds the body. Its length can exceed bytesRead, so readers must use bytesRead as the count.
     */
    public byte[] data;
    
    private boolean cancelled;
    GameCanvas listener;
    private int progress;
    private int bytesRead;
    public String url;

  
    public HttpDownloader() {}

    /**
     * If encoding throws, url keeps its previous value. The thread is a new Thread wrapping this
     * object, so run executes on it.
     */
    public final void fetch(String requestUrl)
    {
    	
    	try{
    	    this.url = encodeUrl(requestUrl);
    	    System.out.println(this.url);
    	}catch(Exception ex){
    	
    	}
        
    	
      
      progress = 0;
      
      new Thread(this).start();
    }
    
    // Percent-encodes spaces, and non-ASCII characters as UTF-8; stops at the first NUL character
    private static String encodeUrl(String requestUrl) {
        StringBuffer encodedUrl = new StringBuffer();
        
        char[] chars = new char[requestUrl.length()];
        requestUrl.getChars(0, requestUrl.length(), chars, 0);
        
        // Example: 'é' is 233, giving 192|3=195 and 128|41=169, which are appended as %c3%a9.
        // Every encoded byte is at least 128, so toHexString always yields two digits.
        for (int i = 0; i < chars.length && chars[i] != 0; i++) {
            
            if (chars[i] == ' ') {
                // A space would end the request line, cutting off the rest of the URL
                encodedUrl.append("%20");
            }
            else if (chars[i] < 128) {
                // One-byte symbol
                encodedUrl.append(chars[i]);
            }
            else if (chars[i] < 2048) {
                // Two-bytes symbol
                encodedUrl.append("%")
                        .append(Integer.toHexString(192 | chars[i] >> 6 & 31))
                        .append("%")
                        .append(Integer.toHexString(128 | chars[i] & 63));
            }
            else if (chars[i] < 65536) {
                // Three-bytes symbol
                encodedUrl.append("%")
                        .append(Integer.toHexString(224 | chars[i] >> 12 & 15))
                        .append("%")
                        .append(Integer.toHexString(128 | chars[i] >> 6 & 63))
                        .append("%")
                        .append(Integer.toHexString(128 | chars[i] & 63));
            }
            else if (chars[i] < 2097152) {
                // Four-bytes symbol
                encodedUrl.append("%")
                        .append(Integer.toHexString(248 | chars[i] >> 18 & 7))
                        .append("%")
                        .append(Integer.toHexString(128 | chars[i] >> 12 & 63))
                        .append("%")
                        .append(Integer.toHexString(128 | chars[i] >> 6 & 63))
                        .append("%")
                        .append(Integer.toHexString(128 | chars[i] & 63));
            }
        }
        
        return encodedUrl.toString();
    }

   
    public final int getProgress()
    {
      return progress;
    }

    /**
     * An IOException thrown by download, such as one from closing the stream, ends the thread
     * silently.
     */
    public final void run()
    {
      try
      {
        this.download(this.url);
        return;
      }
      catch (IOException e)
      {
        return;
      }
    }

    private void download(String url)
      throws IOException
    {
      HttpConnection connection = null;
      InputStream stream = null;

      reportProgress(0, 0);
      progress = 0;
      
      try
      {
        connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
        
        // Server index 0 gets only an X-Online-Host header. Any other index gets the three headers
        // below instead.
        if (GameMidlet.game.serverIndex == 0) {
            
            connection.setRequestProperty("X-Online-Host", "wap.gameserver.example:8080");
        }
        else {
            
            connection.setRequestProperty("Connection", "Close"); 
            
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            connection.setRequestProperty("Accept_language", "zh-cn");
        }
        
        stream = connection.openInputStream();
        
        long m;
        // An unknown length (negative) or one too large for an int counts as Integer.MAX_VALUE, so
        // the body is then read to its end.
        final int contentLength = ((m = connection.getLength()) < 0 || m > Integer.MAX_VALUE)? Integer.MAX_VALUE: (int)m;
        // The buffer starts at no more than 1024 bytes and grows below. Example with length 3000:
        // 1024, then 2048 at j=1024, then min(3000, 4096)=3000 at j=2048.
        this.data = new byte[Math.min(contentLength, 1024)];
        this.bytesRead = 0;
        // The status is checked before the body is read, even when it is empty. Anything other
        // than 200 drops the data and reports failure.
        if(connection.getResponseCode()!=HttpConnection.HTTP_OK){
          stream.close();
          connection.close();
          this.data = null;
          System.gc();
          this.reportProgress(3, 101);
          return;
        }
        for (int j = 0,k; (k = stream.read()) != -1;){
            
          if (j == this.data.length) {
            byte[] grown = new byte[Math.min(contentLength, Math.max(j * 2, 1024))];
            System.arraycopy(this.data, 0, grown, 0, j);
            this.data = grown;
          }
          ++this.bytesRead;
          this.data[j] = (byte) k;
          j++;
          // Stopping at contentLength keeps reads within the declared body. A cancelled download
          // still ends with the success events below.
          if (j >= contentLength || cancelled) break;
          // Reports only when the whole percentage changes: with length 3000, bytes 30 through 59
          // all give 1.
          if(j*100/contentLength != progress) reportProgress(2, progress = j * 100 / contentLength);
        }
        
        progress = 100;
        
        reportProgress(2, progress);
        reportProgress(1, 0);
        return;
        
      }
      
      catch (Exception ex)
      {
    	ex.printStackTrace();
        reportProgress(3, 101);
        return;
      }
        finally
        {
          // A null stream or connection means opening failed, so failure is reported here too,
          // after the catch has already reported it.
          if (stream != null)
            stream.close();
          else
            reportProgress(3, 101);
          if (connection != null)
            connection.close();
          else
            reportProgress(3, 101);
          System.gc();
        }
    }
    
    /**
     * Decodes only the bytesRead bytes actually received, then trims surrounding whitespace; call
     * it after event 1.
     */
    public final String getText()
    {
        return new String(GameCanvas.decodeBytes(this.data, 0, bytesRead)).trim();
    }

    /**
     * Only the event code reaches the listener. Without a listener, events are dropped.
     */
    private void reportProgress(int event, int progress)
    {
      if (listener != null)
      {
    	  listener.onNetworkEvent(event);
      }
    }

    // Sets the game reference
    public final void setListener(GameCanvas game)
    {
      this.listener = game;
    }
}
