/*
 * Gson-based helpers that turn JSON text into one object, an ArrayList or a List of a given class.
 * Each call creates its own Gson instance, so no parser state is shared.
 */
package com.lanbedex.zww360.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Json解析工具类
 */

public class JsonUtils {


    /**
     * 通用field解析
     */
    public static <T> T fromJson(Class<T> clazz, String json) {
        Gson gson = new Gson();
        return gson.fromJson(json,clazz);
    }

    /**
     * 进行List类型解析
     * @param clazz 目标对象
     * @param <T> list数据中item对象类型
     */

    public static <T> ArrayList<T> parseList(String json, Class<T> clazz){
        // Parses into generic JsonObjects first, because a TypeToken of ArrayList<T> would lose T
        // to erasure; each element is then bound to clazz one by one.
        Type type = new TypeToken<ArrayList<JsonObject>>(){}.getType();
        ArrayList<JsonObject> jsonObjects = new Gson().fromJson(json,type);

        ArrayList<T> arrayList = new ArrayList<T>();
        for (JsonObject jsonObject:jsonObjects){
            arrayList.add(new Gson().fromJson(jsonObject,clazz));
        }
        return arrayList;
    }



    /**
     * 进行Array类型解析
     * @param cls 目标对象
     * @param <T> list数据中item对象类型
     * @return List<T>
     */

    public static <T> List<T> parseArray(String json, Class<T[]> cls){
        // The array class carries the element type at runtime, so Gson can build T[] directly.
        T[] arr = new Gson().fromJson(json,cls);
        List<T> list = new ArrayList<T>();
        for (int i=0;i<arr.length;i++){
            list.add(arr[i]) ;
        }
        return list;
    }

    public static <T> T parseObject(Class<T> clazz, String json) { return fromJson(clazz, json); }

    public static <T> List<T> jsonToList(String json, Class<T[]> cls) { return parseArray(json, cls); }

}
