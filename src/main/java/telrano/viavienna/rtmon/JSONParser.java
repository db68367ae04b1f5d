/*
 * Walks a JSON document with Gson's streaming JsonReader and turns it into callbacks for object
 * start, object end and each scalar value, so subclasses pick out data without building a tree.
 * While descending it keeps the dot-joined member names leading to the current position in a fixed
 * char buffer. Array indices are not recorded, so every element of an array shares the array's
 * path. Subclasses call isPath from inside their callbacks to learn where they are. Strings and
 * numbers arrive as text, booleans as "true" or "false", and nulls produce no callback.
 */
package telrano.viavienna.rtmon;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;

/**
 * Implements an event-based JSON-Parser.
 */
public abstract class JSONParser {
	private JsonReader reader;
	/**
	 * Member names past 1024 characters are not stored, but they are still counted in pathLength.
	 */
	private final char[] path = new char[1024];
	/**
	 * Logical length of the current path; it can exceed the buffer size.
	 */
	private int pathLength = 0;

	public JSONParser() {
	}
	
	/**
	 * Only a top-level object or array is walked; any other leading token returns without
	 * callbacks. Resetting pathLength lets one instance parse again.
	 */
	public void parse(Reader reader) throws IOException {
		this.reader = new JsonReader(reader);
		pathLength = 0;
		JsonToken entryToken = this.reader.peek();
		if (entryToken == JsonToken.BEGIN_OBJECT) {
			parseObject();
		} else if (entryToken == JsonToken.BEGIN_ARRAY) {
			parseArray();
		}
	}
		
	private void parseObject() throws IOException {
		boolean eof;	
		
		reader.beginObject();
		// This fires before any member name is appended, so isPath sees the object's own path,
		// e.g. "data.monitors.lines" for each element of a lines array.
		onObjectStart();
		
		do {
			JsonToken token = reader.peek();
			if (token == JsonToken.END_OBJECT) {
				eof = true;
			} else if (token == JsonToken.NAME) {
				String name = reader.nextName();				
				// Saved so that, after the member's value, the path can be cut back to the
				// parent's path for the next member.
				int currentPathLength = pathLength;
				
				// Root-level names get no leading dot, giving "data" rather than ".data".
				if (pathLength > 0) 
					appendPathChar('.');
					
				for (int i = 0; i < name.length(); i++) {
					appendPathChar(name.charAt(i));
				}
				
				parseValue();
				
				pathLength = currentPathLength;
				eof = false;
			} else {
				eof = false;
			}
		} while (!eof);
		
		reader.endObject();
		// The path has been restored by now, so onObjectEnd sees the same path that onObjectStart
		// saw.
		onObjectEnd();
	}
	
	private void parseArray() throws IOException {	
		boolean eof;
		
		// Arrays emit no callbacks of their own and leave the path unchanged.
		reader.beginArray();
		
		do {
			JsonToken token = reader.peek();
			if (token == JsonToken.END_ARRAY) {
				eof = true;
			} else {
				parseValue();
				eof = false;
			}
		} while (!eof);
		
		reader.endArray();
	}
	
	private void parseValue() throws IOException {
		String sValue;
		boolean bValue;
	
		JsonToken token = reader.peek();
		
		switch (token) {
		case BEGIN_OBJECT:
			parseObject();
			break;
			
		case BEGIN_ARRAY:
			parseArray();
			break;
			
		case STRING:
		case NUMBER:
			// nextString returns a number as its literal text, e.g. 5 becomes "5", leaving
			// conversion to the subclass.
			sValue = reader.nextString();
			onValue(sValue);
			break;
			
		case BOOLEAN:
			bValue = reader.nextBoolean();
			onValue(String.valueOf(bValue));
			break;
			
		case NULL:
			// Nulls are consumed without a callback, so a null field leaves whatever value the
			// subclass already held.
			reader.nextNull();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Characters past the buffer are dropped but still advance pathLength, so an overlong path
	 * never equals a shorter candidate.
	 */
	private void appendPathChar(char c) {
		if (pathLength < path.length)
			path[pathLength] = c;
		pathLength++;
	}
	
	protected boolean isPath(char[] path) {
		boolean result = false;
		
		// A path longer than the buffer can never match because its tail was not stored. Example:
		// at "data.monitors.lines.name" pathLength is 24, so only a 24-character array can match.
		if (pathLength == path.length && pathLength <= this.path.length) {
			result = true;
			for (int i=0; i < pathLength; i++) {
				if (this.path[i] != path[i]) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	protected abstract void onObjectStart();
	protected abstract void onObjectEnd();
	protected abstract void onValue(String value);
}
