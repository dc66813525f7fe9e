/*
 * Holds user data in memory as a map whose values are strings or one-level string maps under a
 * parent key, and persists it as JSON in userData.json in the app's private directory.
 * internalInit, which Guice runs after field injection, loads the file when it exists; save writes
 * the whole map back over it. The get and put overloads read and write either a top-level string
 * or an entry inside a parent map.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.error.ErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;

@Singleton
public class UserDataService {

	/**
	 * Gson calls this for every value of the Map<String, String> type, objects included, since it
	 * is registered for String.class: {"a":"1","p":{"k":"v"}} loads as a to "1" and p to a map of
	 * k to "v". Inner values are read with getAsString, and arrays come back as null.
	 */
	static class MapTypeAdapter implements JsonDeserializer<Object> {

		@Override
		public Object deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			Object obj=null;
			if (json instanceof JsonPrimitive) {
				 obj = ((JsonPrimitive) json).getAsString();
			} else if (json instanceof JsonObject) {
				JsonObject jsonObj = (JsonObject) json;
				Set<Entry<String, JsonElement>> entrySet = jsonObj.entrySet();
				obj = new HashMap<String, String>();
				Iterator<Entry<String, JsonElement>> iterator = entrySet.iterator();
				
				while(iterator.hasNext()){
					Entry<String, JsonElement> next = iterator.next();
					((HashMap<String, String>) obj).put(next.getKey(), next.getValue().getAsString());
				}
			}
			
			return obj;
		}
	}
	
	@Inject
	private ApplicationService applicationService;

	private Map<String, Object> data = new HashMap<String, Object>();
	
	private final Object syncObject = new Object();
	
	public boolean isUpdate = false;
	String filename = "userData.json";
	
	public UserDataService() {
		
	}
	
	/**
	 * Returns null for an absent key and for a key holding a parent map.
	 */
	public String get(final String key){
		if (data != null) {
			Object obj = data.get(key);
			if (obj instanceof String) {
				return (String)obj;
			}
		}

		return null;
	}
	
	/**
	 * Reads key inside the map stored under parentKey; null when parentKey is absent or holds a
	 * plain string.
	 */
	public String get(final String key, final String parentKey){
		if (data != null) {

			Object object = data.get(parentKey);
			if (object != null && object instanceof Map<?,?>) {
				@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String,String>) object;
				return map.get(key);
			}
		}
		return null;
	}
	
	/**
	 * Shallow copy: adding or removing top-level keys in the result leaves data alone, but nested
	 * maps are shared.
	 */
	public Map<String, Object> getAll(){
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		if (data != null){
			result.putAll(data);
		}
		
		return result;
	}
	
	@Inject
	public void internalInit() {
		try {
			File parentDir = applicationService.getPrivateDir("privateDir");
			ErrorCode.Trace.print("UserDataService:parentDir : " + parentDir.getAbsolutePath());
			
			File file = new File(parentDir, filename);
			if (file.exists()) {
				
				String json = FileUtils.readFileToString(file);
				Gson gson = new GsonBuilder().registerTypeAdapter(String.class, new MapTypeAdapter()).create();
				TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>(){};
				// An empty file makes fromJson return null, leaving data null; every method checks
				// for that, so reads then give null or an empty map and writes are dropped. Read
				// or parse errors are printed and data keeps its previous contents.
				data = gson.fromJson(json, typeToken.getType());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isUpdate(){
		return this.isUpdate;
	}
	
	public void put(final String key, final String value){
		if (data != null){
			synchronized (syncObject) {
				data.put(key, value);
			}
		}
	}
	
	/**
	 * Creates the parent map on first use; if parentKey already holds a string the value is not
	 * stored, e.g. put("k","v","a") after put("a","1") changes nothing.
	 */
	public void put(final String key, final String value, final String parentKey){
		if (data != null) {
			Object o = data.get(parentKey);
			if (o == null) {
				o = new HashMap<String, String>();
				data.put(parentKey, o);
			}
			
			if (o != null && o instanceof Map<?,?>) {
				@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String,String>) o;
				map.put(key, value);
			}

		}
	}
	
	public void remove(final String key){
		if (data != null){
			data.remove(key);
		}
	}
	
	/**
	 * Rewrites the file from the whole map each time, since FileWriter truncates it; any failure
	 * is printed and swallowed.
	 */
	public void save() {
		try {
			
			if (data != null) {
				
				File parentDir = applicationService.getPrivateDir("privateDir");
				File file = new File(parentDir, filename);
				Gson gson = new GsonBuilder().create();
				String json = gson.toJson(data);
		        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		        bw.write(json);
		        if (bw != null) {
		        	bw.close();
		        }
	        
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
