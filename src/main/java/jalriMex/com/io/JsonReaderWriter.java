/*
 * Wraps one file in a Gson reader and writer that use UTF-8 in both directions. Gson parse errors
 * are rethrown as IOException, so callers handle a single exception type.
 */
package jalriMex.com.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * Reads and writes one object as JSON in a file.
 */
public final class JsonReaderWriter {
	/**
	 * Shared by every instance; pretty printing puts each field on its own line in the saved file.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final File file;

	public JsonReaderWriter(File file) {
		if (file == null) throw new IllegalArgumentException("file is null.");
		this.file = file;
	}

	public <T> T read(Class<T> type) throws IOException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return GSON.fromJson(reader, type);
		} catch (JsonParseException e) {
			throw new IOException(e);
		}
	}

	public void write(Object obj) throws IOException {
		// newBufferedWriter truncates an existing file before writing, so the new object replaces
		// the old content entirely.
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			GSON.toJson(obj, writer);
		} catch (JsonParseException e) {
			throw new IOException(e);
		}
	}
}
