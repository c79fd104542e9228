/*
 * Stand-in for Android's URLConnection.getContent(), which hands back an image's InputStream.
 * On the JVM, java.desktop answers images with an ImageProducer instead. Whatever plays the host
 * (the tests and the example) installs this once with URLConnection.setContentHandlerFactory.
 */
package host;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

public class ImageContentHandlerFactory implements ContentHandlerFactory {

	public static void install() {
		try {
			URLConnection.setContentHandlerFactory(new ImageContentHandlerFactory());
		} catch (Error alreadyInstalled) {
			// the JVM takes one factory; an earlier install is still in place
		}
	}

	@Override
	public ContentHandler createContentHandler(String mimetype) {
		if (!mimetype.startsWith("image/")) {
			return null;
		}
		return new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				return connection.getInputStream();
			}
		};
	}
}
