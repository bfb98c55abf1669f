/*
 * Fetches a URL over the MIDP generic connection framework on its own thread and turns the reply
 * into either key/value fields or a raw byte array. Each constructor funnels into init, which
 * stores the request settings and starts a WorkerThread for this object. load builds the URL and
 * optional body, follows redirects, and reads the body in one of three ways depending on whether
 * the length is known and on textMode. The result then goes to handleResponse, and the
 * ScreenListener gets onShow or onHide. Progress goes to a ProgressListener through setTotalLength
 * and setLoadedBytes. The static flags and debug log are shared by every loader.
 */
package com.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpLoader {

	
	/**
	 * Caps the first read buffer when the length is known, and serves as the nominal total for
	 * binary replies of unknown length; being public static, changing it affects every loader.
	 */
	public static int CHUNK_SIZE = 4096;
	
	private String url = null;
	private QueryBuilder params = null;

	private int responseCode = -1;

	private byte[] postData = null;
	private ScreenListener callback = null;

	private ProgressListener listener = null;

	/**
	 * Filled by handleResponse from a text reply; hasParam and getParam read it afterwards.
	 */
	private PairList fields = new PairList();

	private String errorMessage = new String();

	/**
	 * Public static switches shared by all loaders: get2post moves the query string into a POST
	 * body, and usePost moves postData into the URL as a "post" parameter.
	 */
	public static boolean get2post = false;

	public static boolean usePost = false;
	
	/**
	 * Each init overwrites this, so the most recently created loader decides whether appendDebug
	 * records anything.
	 */
	private static boolean debugEnabled;

	private static String debugLog = new String();

	private boolean textMode = true;

	private boolean hasPostData = false;

	private final static String BR = "<br>";

	/**
	 * totalLength, loadedBytes, segment and divisor are combined only in getProgress.
	 */
	private int totalLength = 1;

	private int loadedBytes = 0;

	private int divisor = 1;

	private int segment = 1;

	public boolean hasParam(String key) {
		return fields.containsKey(key);
	}

	public String getParam(String key) {
		return (String) fields.get(key);
	}

	/**
	 * After a binary reply this holds any bytes given at construction followed by the received
	 * bytes.
	 */
	public byte[] getData() {
		return postData;
	}

	/**
	 * Only this constructor has no callback and turns the shared debug logging off.
	 */
	public HttpLoader(String url, QueryBuilder params, byte postData[]) {

		init(url, params, postData, null, null, 1, 1, true, false);
		
	}

	public HttpLoader(String url, QueryBuilder params, ScreenListener callback, boolean textMode) {
		
		init(url, params, null, callback, null, 1, 1, textMode, true);
		
	}

	public HttpLoader(String url, QueryBuilder params, ScreenListener callback, ProgressListener listener, boolean textMode) {
		
		init(url, params, null, callback, listener, 1, 1, textMode, true);
		
	}

	public HttpLoader(String url, QueryBuilder params, ScreenListener callback, ProgressListener listener, int segment, int divisor, boolean textMode) {
		
		init(url, params, null, callback, listener, segment, divisor, textMode, true);
		
	}


	public HttpLoader(String url, QueryBuilder params, byte postData[], ScreenListener callback, boolean textMode) {
		
		init(url, params, postData, callback, null, 1, 1, textMode, true);
		
	}

	public HttpLoader(String url, QueryBuilder params, byte postData[], ScreenListener callback, ProgressListener listener, boolean textMode) {
		
		init(url, params, postData, callback, listener, 1, 1, textMode, true);
		
	}

	/**
	 * Every field is assigned before the thread starts because the thread is handed this object;
	 * hasPostData is derived here so load can clear it without losing postData.
	 */
	private void init(String url, QueryBuilder params, byte[] postData, ScreenListener callback, ProgressListener listener, int segment, int divisor, boolean textMode, boolean debugEnabled) {
		this.url = url;
		this.params = params;
		this.postData = postData;
		this.hasPostData = this.postData != null;
		this.callback = callback;
		this.listener = listener;
		this.divisor = divisor;
		this.segment = segment;
		this.textMode = textMode;
		HttpLoader.debugEnabled = debugEnabled;
		new WorkerThread(this).start();
	}

	public String getError() {
		return errorMessage;
	}

	private void setTotalFromText(String text) {
		setTotalLength(Utils.parseIntOr(text, 0));
	}

	/**
	 * Rebuilds the request on each pass of the loop, so after a redirect the parameters are
	 * appended again to the new location. The outcome is reported only through the callback,
	 * getError and isOk.
	 */
	public void load(Thread thread) throws IOException {
		HttpConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		String sourceUrl = url;
		boolean success = false;
		String afterPostData = "";
		byte[] outputData = null;
		try {

			responseCode = -1;

			// Initialize

			while (true) {

				// Each pass builds its body anew, so a redirect sends it once.
				outputData = null;

				// Append the parameters to the URL or, in get2post mode, to the body

				if (params != null && !params.isEmpty()) {
					
					// The query string becomes the body and the URL only carries a marker;
					// configure then picks POST because get2post is set.
					if(get2post) {
						outputData = Utils.appendBytes(params.toString().getBytes(),0, -1, outputData);
						sourceUrl = sourceUrl + "?get2post=1";
					}
					else {
						sourceUrl = sourceUrl + '?' + params.toString();
					}
					
				}

				if (usePost && hasPostData && postData != null) {
					if (params != null && !params.isEmpty()) sourceUrl = sourceUrl + "&"; else sourceUrl = sourceUrl + "?";
					String postText = new String(postData, 0, postData.length);
					sourceUrl = sourceUrl + "post=" + QueryBuilder.urlEncode(postText);
					// Cleared so the later body step and configure see no post data: the request
					// becomes a GET and a redirect does not append "post=" twice.
					hasPostData = false;
				}
				
				// Open
				connection = (HttpConnection) Connector.open(sourceUrl);
				configure(connection);
				
				// In get2post mode the body is the query string followed by "&post=" and then any
				// post data, e.g. "a=1&post=xyz".
				if(get2post) {
					outputData = Utils.appendBytes(("&post=").getBytes(),0, -1, outputData);
				}
				if (hasPostData && postData != null) {
					outputData = Utils.appendBytes(postData,0, -1, outputData);
				}
				
				if(outputData!=null) {
					connection.setRequestProperty("Content-Length", String.valueOf(outputData.length));
					outputStream = connection.openOutputStream();
					outputStream.write(outputData);
				}

				// getResponseCode performs the exchange, so Content-Length and the body must be
				// written before this call.
				responseCode = connection.getResponseCode();

				// Follow redirects
				if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
					sourceUrl = connection.getHeaderField("location");
					connection.close();
					continue;
				}

				break;
			}

			if ((responseCode == HttpConnection.HTTP_OK) && isSupportedType(connection.getType())) {

				// Obtain
				
				inputStream = connection.openInputStream();

				// Read
				

					byte[] newBytes = null;
	
					// HttpConnection.getLength returns -1 when the server sends no length, which
					// selects one of the two streaming branches below.
					int contentLength = (int) connection.getLength();
					
					
					
					if (contentLength > 0) {
						setTotalLength(contentLength);
						
						// The buffer grows with the bytes actually received rather than with the announced length
						byte[] buffer = new byte[contentLength < CHUNK_SIZE ? contentLength : CHUNK_SIZE];
	
						int totalReadBytes = 0;
						setLoadedBytes(totalReadBytes);
						// Reads at most 512 bytes per call. The buffer doubles when full, capped
						// at the announced length: for 10000 bytes it grows 4096, 8192, 10000. The
						// 10 ms sleep between reads yields to other threads.
						while (totalReadBytes < contentLength) {
							if (totalReadBytes == buffer.length) {
								int newSize = buffer.length * 2;
								if (newSize <= buffer.length || newSize > contentLength) {
									newSize = contentLength;
								}
								byte[] grown = new byte[newSize];
								System.arraycopy(buffer, 0, grown, 0, totalReadBytes);
								buffer = grown;
							}
							int len = ( buffer.length - totalReadBytes ) < 512 ? (buffer.length - totalReadBytes) : 512;
							int count = inputStream.read(buffer, totalReadBytes, len);
							if (count < 0) {
								// stream ended before the announced length
								break;
							}
							totalReadBytes += count;
							setLoadedBytes(totalReadBytes);
							try {
								Thread.sleep(10);
							} catch(Exception e) { }
						}
						
						// A short stream leaves unused tail bytes, which are cut off here so later
						// code sees only received data.
						if (totalReadBytes < buffer.length) {
							byte[] received = new byte[totalReadBytes];
							System.arraycopy(buffer, 0, received, 0, totalReadBytes);
							buffer = received;
						}
	
						// In text mode, drop everything up to the first '>'
						if (textMode) {
							int xmlStart = 0;
							while (xmlStart < buffer.length && buffer[xmlStart] != '>') {
								xmlStart++;
							}
	
							// The cut is made only when something follows the first '>'; if there
							// is no '>', or it is the last byte, the buffer stays unchanged.
							if (xmlStart < buffer.length - 1) {
								byte[] newBuffer = new byte[buffer.length - xmlStart - 1];
								System.arraycopy(buffer, xmlStart + 1, newBuffer, 0, newBuffer.length);
								buffer = newBuffer;
							}
						}
						
						// These bytes are the bytes to be handled by response
						
						newBytes = buffer;
						
					} else if (textMode) {
						
						// Unknown-length text is read byte by byte and each byte becomes one char.
						// Text before the first '>' is taken as the total length, e.g.
						// "5000>a=1<br>b=2" gives a total of 5000 and a body of "a=1<br>b=2".
						int readByte = 0;
						int i = 0;
						boolean acceptText = true;
						
						StringBuffer buffer = new StringBuffer();
	
						while ((readByte = inputStream.read()) != -1) {
							char chr = (char) readByte;
	
							if (acceptText) {
								if (chr == '>') {
									acceptText = false;
									
									setTotalFromText(buffer.toString());
									
									buffer.setLength(0);
									
									setLoadedBytes(0);
	
								} else
									buffer.append(chr);
							} else {
								buffer.append(chr);
								
								i++;
								
								// Reports every 128 characters to limit listener calls.
								if(i%128 == 0) setLoadedBytes(i);
							}
						}
						
						// This is the string to be sent to response
						newBytes = buffer.toString().getBytes();
	
					} else {
						
						// With no length, progress runs against the nominal CHUNK_SIZE total and
						// is clamped to it, then set to it when the stream ends.
						setTotalLength(CHUNK_SIZE);
						int bufferSize = 1024;
						int readByte = 0;
						int pos = 0;
						
						byte[] buffer = new byte[bufferSize];
						while ((readByte = inputStream.read()) != -1) {
							buffer[pos++] = (byte) readByte;
							if (pos == bufferSize) {
								newBytes = Utils.appendBytes(buffer, 0, bufferSize, newBytes);
								pos = 0;
								setLoadedBytes(newBytes.length < CHUNK_SIZE ? newBytes.length : CHUNK_SIZE);
							}
						}
	
						setLoadedBytes(CHUNK_SIZE);
						
						if (pos > 0)
							newBytes = Utils.appendBytes(buffer, 0, pos, newBytes);
					}
					
					// Handle
					
					if(newBytes!=null)
						success = handleResponse(newBytes);

					
				}
			
		} catch (Exception e) {
			// Any failure, including a bad redirect location, ends here; the message is kept for
			// getError and success stays false.
			System.out.print(e.toString());
			appendDebug("error=" + e.toString());
			errorMessage = e.toString();
		} finally {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
				
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
			// The callback runs only after the streams and connection are closed: onShow only if
			// handleResponse accepted the data, otherwise onHide.
			if(callback!=null) {
				if(success) {
					callback.onShow();
				}
				else {
					callback.onHide();
				}
			}
		}
	}

	/**
	 * Uses POST only if post data is still pending or get2post is set, so usePost requests go out
	 * as GET.
	 */
	private void configure(HttpConnection connection) throws IOException {
		if(hasPostData || get2post)
			connection.setRequestMethod(HttpConnection.POST);
		else
			connection.setRequestMethod(HttpConnection.GET);
		String cfg = System.getProperty("microedition.configuration");
		String prf = System.getProperty("microedition.profiles");
		// Only the first profile is kept, e.g. "MIDP-2.0 MIDP-1.0" becomes "MIDP-2.0".
		int space = prf.indexOf(' ');
		if(space!=-1)
			prf = prf.substring(0, space);
		connection.setRequestProperty(
				"User-Agent",
				"Profile/" + prf + " Configuration/"
						+ cfg);
		connection.setRequestProperty("Content-Language", "en-US");
	}

	/**
	 * In text mode, zero bytes are removed and the text is split on "<br>". Each block splits at
	 * its first '=', so "a=1<br>b=x=y" yields a→1 and b→x=y. A block without '=' ends parsing with
	 * false, keeping the pairs already added.
	 */
	public boolean handleResponse(byte[] rawBytes) {
		if (textMode) {
			try {
				// Remove null bytes
				byte[] resultBuffer = new byte[rawBytes.length];
				int resultLength = 0;
				for (int i = 0; i < rawBytes.length; i++) {
					if (rawBytes[i] != 0) {
						resultBuffer[resultLength++] = rawBytes[i];
					}
				}
				String parseString = new String(resultBuffer, 0, resultLength);
				// A reply that contains this marker is treated as a failure, so the callback gets
				// onHide.
				if (parseString.indexOf("j2me.php") != -1) {
					return false;
				}

				Vector blocks = Utils.split(parseString, BR);

				for (int i = 0; i < blocks.size(); i++) {
					String block = (String) blocks.elementAt(i);
					int equalAt = block.indexOf('=');
					if (equalAt == -1)
						return false;

					String newKey = block.substring(0, equalAt);
					String newValue = block.substring(equalAt + 1);

					fields.add(newKey, newValue);
				}

				return true;
			} catch (Exception ex) {
				return false;
			}
		} else {
			
			// Binary replies are accumulated onto postData, which getData returns.
			if(postData!=null) {
				byte joined[] = new byte[postData.length + rawBytes.length];
				System.arraycopy(postData,0,joined,0,postData.length);
				System.arraycopy(rawBytes,0,joined,postData.length,rawBytes.length);
				postData = joined;
			}
			else {
				postData = rawBytes;
			}
			
			return true;
		}
	}

	public boolean isSupportedType(String type) {
		// Always true
		return true;
	}

	public void setTotalLength(int totalLength) {
		this.totalLength = totalLength;
		if(listener!=null) {
			listener.onProgress(getProgress(), getTotalLength());
		}
	}

	public void setLoadedBytes(int currentLength) {
		this.loadedBytes = currentLength;
		if(listener!=null) {
			listener.onProgress(getProgress(), getTotalLength());
		}
	}

	public int getTotalLength() {
		return totalLength;
	}

	/**
	 * Maps several loads onto one scale. With divisor 2 and total 1000, segment 1 with 1000 loaded
	 * gives 500, and segment 2 with 500 loaded gives (1000 + 500) / 2 = 750.
	 */
	public int getProgress() {
		return  ( totalLength * (segment - 1) + loadedBytes ) / divisor;
	}

	public boolean isOk() {
		return responseCode == HttpConnection.HTTP_OK;
	}

	/**
	 * Appends to a single static log shared by all loaders, separated by "<BR>".
	 */
	public static void appendDebug(String debugInfo) {
		if (debugEnabled)
			HttpLoader.debugLog += debugInfo + "<BR>";
	}
}
