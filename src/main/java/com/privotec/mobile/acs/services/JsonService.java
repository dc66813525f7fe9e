/*
 * Converts between JSON text and Java objects through one Gson instance that is built once in the
 * constructor and reused by every call.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Singleton;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Shared Gson wrapper with pretty printing and a 24-hour date format.
 */
@Singleton
public class JsonService {

    Gson gson;

    public JsonService() {
       this.gson = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    public <T> T fromJson(String json, Class<T> tClass) {
        return gson.fromJson(json, tClass);
    }

    /**
     * Overload for generic targets such as Map<String,String>, whose type arguments a Class can't
     * carry; main shows its use with a TypeToken.
     */
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object obj) {
        StringWriter writer = new StringWriter();
        // Writes into a StringWriter and returns its text, so the result keeps the indented
        // layout.
        gson.toJson(obj, writer);

        return writer.toString();
    }

    public static void main(String[] args) {

        TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>(){};

        Map<String, String> re = new JsonService().fromJson("{\"a\":\"111:222:333\"}", typeToken.getType());

    }
}
