/*
 * Turns model objects into XML text through the shared mapper from JacksonIOUtils. getReaderWriter
 * binds a ReaderWriter to one type, whose two methods write indented or single-line XML and
 * rethrow any IOException unchecked.
 */
package oracle.fmwplatform.envspec.builder;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectWriter;

import oracle.fmwplatform.envspec.builder.jackson.JacksonIOUtils;

/**
 * Hands out reader-writers over the shared XML mapper.
 */
public class ReaderWriterFactory {

	public static ReaderWriter getReaderWriter(Class<?> type) {
		return new ReaderWriter(type);
	}

	public static class ReaderWriter {
		private final ObjectWriter mWriter;

		ReaderWriter(Class<?> type) {
			mWriter = JacksonIOUtils.getXmlMapper().writerFor(type);
		}

		public String objectToXmlString(Object o) {
			return write(mWriter.withDefaultPrettyPrinter(), o);
		}

		public String objectToCompactXmlString(Object o) {
			return write(mWriter, o);
		}

		private static String write(ObjectWriter writer, Object o) {
			try {
				return writer.writeValueAsString(o);
			} catch (IOException e) {
				// Wrapped so the two public methods need no throws clause; the original exception
				// stays reachable through getCause.
				throw new UncheckedIOException(e);
			}
		}
	}
}
