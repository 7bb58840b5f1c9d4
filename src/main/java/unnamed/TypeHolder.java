package unnamed;

import com.google.gson.reflect.TypeToken;

/**
 * Captures a generic type for JsonConverter: new TypeHolder&lt;ArrayList&lt;AppItem&gt;&gt;() {}.getType().
 */
public class TypeHolder<T> extends TypeToken<T> {
}
