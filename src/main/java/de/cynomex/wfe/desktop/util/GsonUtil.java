/*
 * Builds one shared Gson instance that handles dates through DateAdapter and leaves out every
 * field marked GsonTransient, when writing and when reading. getGson hands out that instance, so
 * every caller uses the same date format and exclusions.
 */
package de.cynomex.wfe.desktop.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gson configuration of the synchronisation and the portal data
 */
public class GsonUtil {

	/**
	 * Fields with this annotation are not serialized (parent links, child lists, JavaFX properties)
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface GsonTransient {
	}

	/**
	 * Reads and writes dates as yyyy-MM-dd'T'HH:mm:ss.SSSZ (milliseconds kept)
	 */
	public static class DateAdapter extends TypeAdapter<Date> {

		/**
		 * Z writes the numeric offset such as +0100, so a written value parses back to the same
		 * instant.
		 */
		private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

		@Override
		public void write(JsonWriter out, Date date) throws IOException {
			if (date == null) {
				out.nullValue();
			} else {
				// A new SimpleDateFormat on every call, because its instances are not thread-safe
				// and the Gson instance is shared.
				out.value(new SimpleDateFormat(FORMAT).format(date));
			}
		}

		@Override
		public Date read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			try {
				return new SimpleDateFormat(FORMAT).parse(in.nextString());
			} catch (ParseException e) {
				// Wrapping is needed because the TypeAdapter signature allows only IOException.
				throw new IOException(e);
			}
		}
	}

	/**
	 * registerTypeHierarchyAdapter also covers subclasses of Date such as java.sql.Timestamp.
	 */
	private static final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter())
			.setExclusionStrategies(new ExclusionStrategy() {

				@Override
				public boolean shouldSkipField(FieldAttributes field) {
					// The RUNTIME retention of GsonTransient is what lets this reflective lookup
					// see the annotation.
					return field.getAnnotation(GsonTransient.class) != null;
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return false;
				}
			}).create();

	public static Gson getGson() {
		return gson;
	}
}
