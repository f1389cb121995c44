/*
 * Represents an analytics event with a name, an optional source, a creation time and an optional
 * vars map, convertible to JSON and to a single comma-separated line. toCsv and createEventFromCsv
 * form a pair: vars are turned into JSON text and then Base64, so their commas cannot split the
 * line. A null source or null vars is written as the word null, which parsing treats as empty. The
 * JSON form gives the time in whole seconds, while the CSV form keeps milliseconds.
 */
package com.belmenia.sdk;

import android.text.TextUtils;
import android.util.Base64;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class CustomEvent implements Event {
	private static final String JSON_NAME = "name";
	private static final String JSON_DATE = "date";
	private static final String JSON_SOURCE = "source";
	private static final String JSON_VARS = "vars";
	private static final char CSV_DELIMITER = ',';

	private String source;
	private String name = "";
	private Date createdAt = new Date();
	private HashMap<String, Object> vars = null;

	/**
	 * String.split drops trailing empty strings, so "custom,open,1500,," yields three tokens and
	 * is rejected, while "custom,open,1500,null,null" yields five with no source and no vars.
	 */
	public static CustomEvent createEventFromCsv(String csvString) throws ParseException{
		String[] tokens = csvString.split(",");
		if ((tokens.length < 4) || (tokens.length > 5)) {
			throw new ParseException("Wrong number of tokens. Found <" + tokens.length + "> should " +
					"be either 4 or 5", 0);
		}

		if (!"custom".equals( tokens[0] ) ) {
			throw new ParseException("First token is not 'custom'", 0);
		}

		String varsString = null;

		if (tokens.length == 5) {
			varsString = tokenIsEmpty(tokens[4]) ? null : tokens[4];
		}

		String source = tokenIsEmpty(tokens[3]) ? null : tokens[3];

		// An empty or "null" time falls back to now; any other text must be milliseconds, and
		// non-numeric text throws NumberFormatException rather than ParseException.
		Date createdAt = tokenIsEmpty(tokens[2]) ? new Date() : new Date(Long.valueOf(tokens[2]));

		String value = tokenIsEmpty(tokens[1]) ? null: tokens[1];

		// The private constructor passes the source through setSource, so an unsupported source
		// throws IllegalArgumentException here.
		return new CustomEvent(varsString, source, createdAt, value);
	}

	/**
	 * The literal "null" counts as empty because toCsv writes null fields that way.
	 */
	private static boolean tokenIsEmpty(String token) {
		return TextUtils.isEmpty(token) || "null".equals(token);
	}

	public CustomEvent() {}

	public CustomEvent(String value) {
		this();
		setValue(value);
	}

	public CustomEvent(String source, String value) {
		this(value);
		setSource(source);
	}

	public CustomEvent(String source, String value, JSONObject vars) {
		this(source, value);
		setVars( JSONMapper.toMap(vars) );
	}

	private CustomEvent(String vars, String source, Date createdAt, String value){
		this(value);
		setSource(source);
		this.createdAt = createdAt;
		this.vars = getDecodedVars(vars);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_NAME, name);
			json.put(JSON_DATE, createdAt.getTime() / 1000);
			
			if (!TextUtils.isEmpty(source)) {
				json.put(JSON_SOURCE, source);
			}
			
			if (this.vars != null) {
				json.put(JSON_VARS, new JSONObject(this.vars));
			}
		} catch (JSONException e) {
			Carnival.getLogger().e("Carnival", "Error converting CustomEvent to JSON: " +
					e.getLocalizedMessage());
		}
		
		return json;
	}

	@Override
	public String toCsv() {
		return "custom," + name + "," + createdAt.getTime() + "," + source + "," +
						getEncodedVars();
	}

	public String getEncodedVars() {
		if(this.vars == null) return null;

		JSONObject json = new JSONObject(this.vars);

		// The Base64 alphabet has no comma, which keeps the encoded vars inside one CSV token.
		return new String(Base64.encode(json.toString().getBytes(), Base64.DEFAULT));
	}

	/**
	 * Reverses getEncodedVars; decoded text that is not valid JSON is logged and gives null vars.
	 */
	public HashMap<String, Object> getDecodedVars(String encodedString) {
		if(encodedString == null) return null;

		HashMap<String, Object> hashmap = null;
		String decodedString = new String(Base64.decode(encodedString, Base64.DEFAULT));

		try {
			JSONObject json = new JSONObject(decodedString);
			hashmap = JSONMapper.toMap(json);
		} catch (JSONException e) {
			Carnival.getLogger().e("Carnival", "Error converting vars String to JSON: " +
					e.getLocalizedMessage());
		}

		return hashmap;
	}
	
	@Override
	public EventType getType() {
		return EventType.TYPE_CUSTOM;
	}

	public String getValue() {
		return name;
	}

	public void setValue(String name) {
		this.name = name;
	}
	
	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		// Every constructor that takes a source routes it through here, so validation applies to
		// CSV input as well.
		if (!EventSource.isNameValid(source)) {
			throw new IllegalArgumentException("Event source (" + source
					+ ") is not supported. See EventSource for valid sources");
		}
		
		this.source = source;
	}
	
	public Date getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(Date date) {
		createdAt = date;
	}
	
	public HashMap<String, Object> getVars() {
		return vars;
	}
	
	public void setVars(HashMap<String, Object> vars) {
		this.vars = vars;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;

		if ( object == null || object instanceof CustomEvent == false ) {
			result = false;
		} else if (object == this) {
			result = true;
		} else {
			CustomEvent other = (CustomEvent) object;
			result = Objects.equals(name, other.name) && Objects.equals(source, other.source)
					&& Objects.equals(createdAt, other.createdAt) && Objects.equals(vars, other.vars);
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Covers name, source, createdAt and vars, the fields that equals compares.
		int hashcode = 12;

		hashcode = 29 * hashcode + (name == null ? 0 : name.hashCode());
		hashcode = 29 * hashcode + (source == null ? 0 : source.hashCode());
		hashcode = 29 * hashcode + (createdAt == null ? 0 : createdAt.hashCode());
		hashcode = 29 * hashcode + (vars == null ? 0 : vars.hashCode());

		return hashcode;
	}
}
