/*
 * Stand-in for the radio station, a server that can't be had: an HTTP server on this machine that
 * sends an ADTS AAC file over and over at its playing pace, as a live stream does, until it is
 * stopped. streamUrl in res/values/strings.xml points at it.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RadioStation {
	private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350 };

	private final byte[] aac;
	private final ServerSocket server;
	private final List<Socket> listeners = new ArrayList<Socket>();

	/**
	 * Starts serving the file on the port of this machine's loopback address.
	 */
	public RadioStation(File aacFile, int port) throws IOException {
		aac = Files.readAllBytes(aacFile.toPath());
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		thread(new Runnable() {
			public void run() {
				accept();
			}
		});
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "RadioStation");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		try {
			while (true) {
				final Socket socket = server.accept();
				synchronized (listeners) {
					listeners.add(socket);
				}
				thread(new Runnable() {
					public void run() {
						broadcast(socket);
					}
				});
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	/** Answers any request with the stream, frame by frame, until the listener or the station goes. */
	private void broadcast(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			// the request ends with an empty line
			for (int c, newlines = 0; newlines < 2 && (c = in.read()) >= 0;) {
				newlines = c == '\n' ? newlines + 1 : (c == '\r' ? newlines : 0);
			}
			OutputStream out = socket.getOutputStream();
			out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/aac\r\n\r\n".getBytes("US-ASCII"));
			long start = System.nanoTime();
			double seconds = 0;
			while (true) {
				for (int i = 0; i + 7 <= aac.length;) {
					int length = ((aac[i + 3] & 3) << 11) | ((aac[i + 4] & 0xFF) << 3)
							| ((aac[i + 5] & 0xFF) >> 5);
					if ((aac[i] & 0xFF) != 0xFF || (aac[i + 1] & 0xF0) != 0xF0 || length < 7) {
						throw new IOException("not an ADTS frame at byte " + i);
					}
					out.write(aac, i, Math.min(length, aac.length - i));
					out.flush();
					seconds += 1024.0 / SAMPLE_RATES[(aac[i + 2] >> 2) & 0xF];
					long ahead = (long) (seconds * 1000) - (System.nanoTime() - start) / 1000000;
					if (ahead > 0) {
						Thread.sleep(ahead);
					}
					i += length;
				}
			}
		} catch (Exception e) {
			// the listener left or the station stopped
		} finally {
			close(socket);
			synchronized (listeners) {
				listeners.remove(socket);
			}
		}
	}

	/** Stops the station: no more listeners, and those that listen lose the stream. */
	public void stop() {
		close(server);
		synchronized (listeners) {
			for (Socket socket : listeners) {
				close(socket);
			}
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Usage: RadioStation FILE.aac [PORT], PORT 8000 as in streamUrl. Runs until killed. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
		new RadioStation(new File(args[0]), port);
		System.out.println("station on port " + port + ": " + args[0]);
		Thread.currentThread().join();
	}
}
