// Small replacement of the maker's utility library: Apache HttpClient's BasicHttpClientConnectionManager under this name.
package com.axhive.apachehttp.impl.conn;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes its own http/https sockets: the Android runtime carries older copies of some
 * org.apache.http classes (the ssl host-name verifiers, ConnectTimeoutException) that HttpClient's
 * own socket factories and connect-timeout path would run into.
 */
public class BasicHttpClientConnectionManager extends org.apache.http.impl.conn.BasicHttpClientConnectionManager {

	public BasicHttpClientConnectionManager() {
		super(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", new Sockets(false))
				.register("https", new Sockets(true))
				.build());
	}

	private static final class Sockets implements LayeredConnectionSocketFactory {
		private final boolean tls;

		Sockets(boolean tls) {
			this.tls = tls;
		}

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			try {
				sock.connect(remoteAddress, connectTimeout);
			} catch (SocketTimeoutException e) {
				sock.close();
				// A timeout leaves here as ConnectException, so HttpClient's connection operator
				// reports HttpHostConnectException, not the ConnectTimeoutException its own plain
				// socket factory leads to.
				throw new ConnectException("Connect to " + host + " timed out");
			}
			return tls ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
		}

		/** TLS over the connected socket, with the certificate checked against the host name. */
		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			ssl.startHandshake();
			return ssl;
		}
	}
}
