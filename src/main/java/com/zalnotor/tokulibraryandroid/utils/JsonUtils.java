package com.zalnotor.tokulibraryandroid.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * class handling utilities involving json string - object conversion
 */
public final class JsonUtils {

    private JsonUtils() { } //pure static class

    /**
     * Initializes a gson object and passes the arguments to the
     * {@link #parseLocalAssetJson(Context, String, Class, Gson)} method
     *
     * @param appContext The application context
     * @param assetLocalUri the local intra asset hyper reference to be opened
     * @param objectClass The object class, which will inherit the values from json object
     *                    that resides in assetLocalUri's location
     * @param <T> The generic return type of the parsed object
     * @return The object with the same type as the class specified in {@code objectClass} argument
     */
    public static <T> T parseLocalAssetJson(Context appContext, String assetLocalUri, Class<T> objectClass) {
        // A fresh Gson is made on each call. Use the four-argument overload to reuse one or to
        // apply custom settings.
        Gson gson = new Gson();
        return parseLocalAssetJson(appContext, assetLocalUri, objectClass, gson);
    }

    /**
     * Returns an object of type {@code <T>} that will parse the contents under the asset under
     * {@code assetLocalUri}
     *
     * @param appContext The application context
     * @param assetLocalUri the local intra asset hyper reference to be opened
     * @param objectClass The object class, which will inherit the values from json object
     *                    that resides in assetLocalUri's location
     * @param gson The gson object to initialize the deserialization of the json
     * @param <T> The generic return type of the parsed object
     * @return The {@code <T>} instance with parsed values
     * @throws IllegalStateException If a parameter is invalid, the asset is missing, or json is malformed
     *                               or does not match the object format
     */
    public static <T> T parseLocalAssetJson(Context appContext, String assetLocalUri, Class<T> objectClass, Gson gson) {
        // Bad parameters are reported as IllegalStateException, like every other failure in this
        // method.
        if (appContext == null || StringUtils.isNullOrEmpty(assetLocalUri) || objectClass == null){
            throw new IllegalStateException("at least one of the given parameters is in illegal state; " +
                    "Check if none of the parameters is null, and localJsonUri is not empty");
        }
        String jsonFileContent = AndroidUtils.readAssetTxtFile(appContext, assetLocalUri);
        // An asset that exists but is empty is reported the same way as a missing one.
        if(StringUtils.isNullOrEmpty(jsonFileContent))
            throw new IllegalStateException("such an asset: \"" + assetLocalUri + "\" does not exist; make sure the uri given is correct, and the json file is under this location" );
        T jsonObject = null;
        // Malformed json is swallowed here so that it ends in the same exception as content that
        // deserializes to null.
        try {
            jsonObject = gson.fromJson(jsonFileContent, objectClass);
        }catch (JsonSyntaxException e){
            //malformed json is reported by the null check below
        }

        // jsonObject is null either when parsing failed or when Gson returned null, as it does for
        // the literal null.
        if(jsonObject == null){
            throw new IllegalStateException("json file content does not match the given class object " +
                    "for the purpose of deserialization");
        }

        return jsonObject;
    }

    /**
     * Parses the json string to the appropriate objectType
     *
     * @param jsonString The json value
     * @param objectClass the object class, which will inherit the values from the json
     * @param <T> The generic parse object type
     * @return The parsed json value, which is exactly the same type as {@code objectClass}
     */
    public static <T> T parseJson(String jsonString, Class<T> objectClass)
    {
        // Unlike parseLocalAssetJson, nothing is checked or caught here. A JsonSyntaxException
        // reaches the caller, and null input gives null.
        Gson gson = new Gson();
        return gson.fromJson(jsonString, objectClass);
    }

    /**
     * Generates gson object, which is used to create JSON representation
     * of the provided object
     *
     * @param value the object to be converted to JSON representation
     * @param <T> generic parameter
     * @return the created JSON string
     */
    public static <T> String toJson(T value){
        // A null value is written as the string "null".
        Gson gson = new Gson();
        return gson.toJson(value);
    }
}
