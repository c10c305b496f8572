package fennevio.apps.screen;

import fennevio.lib.log.Logger;
import fennevio.lib.misc.root.ExecResult;
import fennevio.lib.misc.root.RootSession;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/*
 * Make framebuffer dump of device with adb protocol
 */
public final class AdbFramebufferClient {
	
	private int adbTcpPort = -2;
	
	/** Read exactly dst.length bytes of stream data, using pending data first. */
    private void readFully(final SocketChannel socketChannel, final int streamId, final byte[] dst)
            throws IOException {
        int dstOffset = 0, toRead = dst.length;
        if ((pendingBuffer != null) && pendingBuffer.hasRemaining()) {
            final int remaining = pendingBuffer.remaining();
            final int toCopy = Math.min(toRead, remaining);
            final byte[] pendingBytes = pendingBuffer.array();
            final int bufsOffset = pendingBuffer.position();
            System.arraycopy(pendingBytes, bufsOffset, dst, dstOffset, toCopy);
            toRead -= toCopy;
            dstOffset += toCopy;
            if (toCopy == pendingBuffer.remaining()) {
            	pendingBuffer = null;
            } else {
                pendingBuffer.position(bufsOffset + toCopy);
            }
        }
        if (toRead > 0) {
            final AdbMessage msg = new AdbMessage(0, 0, 0);
            int recv = 0;
            while (true) {
                if (!msg.receive(socketChannel)) {
                    throw new IOException("can't read adb stream");
                }
                if (msg.command == 0x45534c43 /* adbd closed stream */) {
                    break;
                }
                if ((msg.command != 0x45545257 /* adbd write request */) || (msg.payload == null)) {
                    throw new IOException("wrong answer from adb on data stream");
                }
                final byte[] bufs = msg.payload;
                recv += bufs.length;
                final int toCopy = Math.min(toRead, bufs.length);
                System.arraycopy(bufs, 0, dst, dstOffset, toCopy);
                toRead -= toCopy;
                dstOffset += toCopy;
                final AdbMessage ok = new AdbMessage(0x59414b4f, 1, streamId);
                if (!ok.send(socketChannel)) {
                    throw new IOException("can't send data ack to adb");
                }
                if (toRead <= 0) {
                    if (bufs.length > toCopy) {
                        pendingBuffer = ByteBuffer.wrap(bufs, toCopy, bufs.length - toCopy);
                    }
                    break;
                }
            }
            if (Logger.debugEnabled) {
            	Logger.debug("adb stream recv " + recv + "bytes, needed=" + dst.length);
            }
            if (toRead > 0) {
                throw new IOException("adb stream closed to soon");
            }
        }
    }
    
    /** Buffered incoming data. */
    private ByteBuffer pendingBuffer = null;

	/** Do actual call to adb framebuffer. */
    private Framebuffer connectFramebuffer(final SocketAddress sa) {
        final int CONNECTION_TRY_COUNT = 10;
        int tryCount = 0;
        SocketChannel socketChannel = null;
        
        try {
            pendingBuffer = null;
            
            while (++tryCount < CONNECTION_TRY_COUNT) {
	            try {	            	
	                socketChannel = SocketChannel.open();
	                socketChannel.configureBlocking(true);
	                socketChannel.socket().setSoTimeout(10000);
	                socketChannel.connect(sa);
	                break;
	            } catch (IOException e) {
	            	if (Logger.noticeEnabled)
	            		Logger.warn("Can't connect to adb, try#=" + tryCount + " err=" + e.getClass().getSimpleName() + " with message " + e.getMessage());
	            	try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
	            }
            }
            if ((socketChannel == null)
                    || !socketChannel.isConnected()) {
                throw new IOException("Can't open connection to adb after " + tryCount + " tries");
            }
            
            AdbMessage connectMsg = new AdbMessage(0x4e584e43 /* adb connect */, 0x1000000, 4096, "host::\u0000");
            if (!connectMsg.send(socketChannel)) {
                throw new IOException("can't send connect to adb");
            }
            
            AdbMessage resp = AdbMessage.readFrom(socketChannel);
            if ((resp == null) || (resp.command != 0x4e584e43 /* adb connect response */)) {
                throw new IOException("wrong answer from adb on connect");
            }
            
            AdbMessage req = new AdbMessage(0x4e45504f /* adb open stream request */, 1, 0, "framebuffer:\u0000");
            if (!req.send(socketChannel)) {
                throw new IOException("can't send request to adb");
            }
            
            resp = AdbMessage.readFrom(socketChannel);
            if ((resp == null) || (resp.command != 0x59414b4f /* adb ok response */) || (resp.arg1 != 1)) {
                throw new IOException("wrong answer from adb on request");
            }
            int sid = resp.arg0;
            byte[] received = new byte[4];
            readFully(socketChannel, sid, received);
            ByteBuffer headerBuffer = ByteBuffer.wrap(received);
            headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int version = headerBuffer.getInt();
            int extHeaderSize = 0;
            
            switch (version) {
                case 1:
                    extHeaderSize = 12 * 4;
                    break;
                case 16:
                    extHeaderSize = 3 * 4;
                    break;
            }
            
            received = new byte[extHeaderSize];
            readFully(socketChannel, sid, received);
            boolean headerParsed = false;
            Framebuffer fb = new Framebuffer();
            headerBuffer = ByteBuffer.wrap(received);
            headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
            fb.version = version;
            
            switch (version) {
                case 16:
                	headerParsed = true;
                	fb.bpp = 16;
                	fb.size = headerBuffer.getInt();
                	fb.width = headerBuffer.getInt();
                	fb.height = headerBuffer.getInt();
                	fb.redOffset = 11;
                	fb.redLength = 5;
                	fb.greenOffset = 5;
                	fb.greenLength = 6;
                	fb.blueOffset = 0;
                	fb.blueLength = 5;
                	fb.alphaOffset = 0;
                	fb.alphaLength = 0;
                    break;
                    
                case 1:
                	fb.bpp = headerBuffer.getInt();
                	fb.size = headerBuffer.getInt();
                	fb.width = headerBuffer.getInt();
                	fb.height = headerBuffer.getInt();
                	fb.redOffset = headerBuffer.getInt();
                	fb.redLength = headerBuffer.getInt();
                	fb.blueOffset = headerBuffer.getInt();
                	fb.blueLength = headerBuffer.getInt();
                	fb.greenOffset = headerBuffer.getInt();
                	fb.greenLength = headerBuffer.getInt();
                	fb.alphaOffset = headerBuffer.getInt();
                	fb.alphaLength = headerBuffer.getInt();
                	headerParsed = true;
                    break;
                    
                default:
                    headerParsed = false;
                    break;
            }
            
            if (!headerParsed) {
                throw new IOException("can't read adb header version " + version);
            }
            received = new byte[fb.size];
            readFully(socketChannel, sid, received);
            fb.data = received;
            
            return fb;
        } catch (IOException e) {
        	if (Logger.errorEnabled)
        		Logger.error("IOException: " + e.getMessage());
        	e.printStackTrace();
        } finally {
            try {
                if ((socketChannel != null) && socketChannel.isConnected()) {
                    socketChannel.close();
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }
    
    
    private static boolean isSuccessful(ExecResult er) {
    	return !er.hasErrors();
    }
    
	/** Search adbd port. */
	static private Integer readAdbTcpPort(RootSession shell) {
		ExecResult er = shell.exec2("getprop service.adb.tcp.port");
		
        if (isSuccessful(er)) {
        	int port = -2;
        	
        	for(String s : er.outputLines)
        	{
	            if ((s == null) || (s.length() <= 0)) {
	            	continue;
	            }
	
	            Integer i = null;
	            
	            try {
	            	i = Integer.parseInt(s);
	            } catch (NumberFormatException nfe) {}
	
	            if (i != null) {
	            	port = i.intValue();
	            	break;
	            }
        	}
        	
        	if (port == -2) {
        		if (Logger.debugEnabled) {
        			Logger.debug("adbd look like disabled, searching for running process");
        		}
        		
        		er = shell.exec2("ps");
        		
		        if (isSuccessful(er)) {
		        	for (String line : er.outputLines) {
		        		if (line.endsWith("/adbd")) {
		        			port = -1;
		        			break;
		        		}
		        	}
		        }
        	}
        	
        	if (Logger.debugEnabled) {
        		Logger.debug("Current adbd port is " + port);
        	}
        	
            return port;
        }
		return null;
	}

	/** Set adb port */
	static private boolean setAdbTcpPort(RootSession shell, int port) {
        String portValue = ""+ port;
        if (port == -2) {
        	portValue = "\"\"";
        }
        
        if (Logger.debugEnabled) {
        	Logger.debug("Request to set adbd port to '" + portValue + "'");
        }
        
        ExecResult er = shell.exec2("setprop service.adb.tcp.port "+ portValue);
		
        if (isSuccessful(er)) {
        	
        	String[] commands = {"stop adbd", port == -2 ? null : "start adbd" };
        	
        	for(String command : commands) {
        		if (command != null) {
        			shell.exec2(command);
        		}
        	}
        	
        } else {
        	return false;
        }
        
        return true;
	}

	private boolean restoreAdbPort(RootSession shell, int currentPort) {
		return ((currentPort == adbTcpPort) || setAdbTcpPort(shell, adbTcpPort));
	}

	public final Framebuffer getFramebuffer(RootSession shell) {
        int currentPort = -1;
        
        Integer port = readAdbTcpPort(shell);
        if (port != null) {
        	adbTcpPort = port.intValue();
        	
        	if (adbTcpPort > 0) {
        		currentPort = adbTcpPort;
        	} else {        	
        		if (setAdbTcpPort(shell, 6057)) {
        			currentPort = 6057;
        		}
        	}
        }
        
        Framebuffer fb = null;
        
        if (currentPort < 0) {
        	if (Logger.errorEnabled)
        		Logger.error("Can't restart adb for tcp listening");
        } else {
	        try {
	            final SocketAddress sa = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), currentPort);
	            fb = connectFramebuffer(sa);
	        } catch (UnknownHostException e) {
	        	if (Logger.errorEnabled)
	        		Logger.error("Can't resolve localhost");
	        }
	        if (fb == null && Logger.errorEnabled) {
	        	Logger.error("Can't get screenshot from adb :(");
	        }
	
	        if (!restoreAdbPort(shell, currentPort) && Logger.errorEnabled) {
	        	Logger.error("Can't restore adb port from "+ currentPort +" to "+ adbTcpPort);
	        }
        }
        
        return fb;
	}
}
