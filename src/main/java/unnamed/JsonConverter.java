package unnamed;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonConverter {
    Gson gson = new Gson();

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
