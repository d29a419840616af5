package com.talrinor.key.server.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 类说明：基于 Gson 的 JSON 工具；对象解析为 JSONObject，嵌套数组为 List，嵌套对象为 Map
 */
public final class JSON {

	private static final Gson GSON = new Gson();

	private JSON() {
	}

	public static String toJSONString(Object obj) {
		return GSON.toJson(obj);
	}

	public static String json(Object obj) {
		return GSON.toJson(obj);
	}

	/** 解析失败抛出 com.google.gson.JsonSyntaxException */
	public static Object parse(String text) {
		JsonElement e = JsonParser.parseString(text);
		if (!e.isJsonObject() && !e.isJsonArray()) {
			throw new JsonSyntaxException("not a JSON object or array: " + text);
		}
		return toObject(e, true);
	}

	private static Object toObject(JsonElement e, boolean top) {
		if (e == null || e.isJsonNull()) {
			return null;
		}
		if (e.isJsonObject()) {
			Map<String, Object> map = top ? new JSONObject() : new LinkedHashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				map.put(entry.getKey(), toObject(entry.getValue(), false));
			}
			return map;
		}
		if (e.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			for (JsonElement item : e.getAsJsonArray()) {
				list.add(toObject(item, false));
			}
			return list;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return p.getAsBoolean();
		}
		if (p.isNumber()) {
			// 数字保持原文（2 不变成 2.0）
			return p.getAsNumber().toString();
		}
		return p.getAsString();
	}

	public static class JSONObject extends LinkedHashMap<String, Object> {

		private static final long serialVersionUID = 3389210564201718262L;

		public String getString(String key) {
			Object value = get(key);
			return value == null ? null : value.toString();
		}
	}
}
