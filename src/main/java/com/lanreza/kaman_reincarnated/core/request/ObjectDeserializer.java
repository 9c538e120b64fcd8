/*
 * Turns any Gson JsonElement into plain Java values: JSON null becomes null, booleans become
 * Boolean, strings become String, numbers become Integer, Long or Double, arrays become Object[]
 * and objects become HashMap<String, Object>. deserialize picks the branch, and parseArray and
 * parseObject recurse through each other and parsePrimitive to convert nested structures.
 */
package com.lanreza.kaman_reincarnated.core.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ObjectDeserializer implements JsonDeserializer<Object>
{
    @Override
    public Object deserialize(JsonElement element, Type type, JsonDeserializationContext context)
    {
        return element.isJsonNull() ? null : (element.isJsonPrimitive() ? parsePrimitive(element.getAsJsonPrimitive()) : (element.isJsonArray() ? parseArray(element.getAsJsonArray(), context) : parseObject(element.getAsJsonObject(), context)));
    }

    private Object parsePrimitive(JsonPrimitive jsonPrimitive)
    {
        Object primitive = null;

        if (jsonPrimitive.isBoolean())
            primitive = jsonPrimitive.getAsBoolean();
        else if (jsonPrimitive.isString())
            primitive = jsonPrimitive.getAsString();
        else {
            // Reading the number as a BigDecimal keeps the exact digits, so the int/long/double
            // choice below is made without rounding.
            BigDecimal bigDec = jsonPrimitive.getAsBigDecimal();

            try {
                // This throws only when the fraction part is non-zero, so 2.0 is still treated as
                // whole (Integer 2), while 1.5 jumps to the outer catch and becomes Double 1.5.
                bigDec.toBigIntegerExact();

                try {
                    primitive = bigDec.intValueExact();
                } catch (ArithmeticException e) {
                    // Reached when the value is outside int range, e.g. 3000000000 becomes Long. A
                    // value that does not fit in a long either, such as 1e20, throws here, which
                    // the outer catch turns into Double 1.0E20.
                    primitive = bigDec.longValueExact();
                }
            } catch (ArithmeticException e) {
                primitive = bigDec.doubleValue();
            }
        }

        return primitive;
    }

    private Object parseArray(JsonArray json, JsonDeserializationContext context)
    {
        Object[] array = new Object[json.size()];

        for (int i = 0; i < array.length; i++)
            if (json.get(i).isJsonPrimitive())
                array[i] = parsePrimitive(json.get(i).getAsJsonPrimitive());
            else if (json.get(i).isJsonObject())
                array[i] = parseObject(json.get(i).getAsJsonObject(), context);
            else if (json.get(i).isJsonArray())
                array[i] = parseArray(json.get(i).getAsJsonArray(), context);
            else
                array[i] = context.deserialize(json.get(i), Object.class);

        return array;
    }

    private Object parseObject(JsonObject jsonObject, JsonDeserializationContext context)
    {
        // A HashMap does not keep the JSON key order, and a key whose value is null is kept with a
        // null value.
        Map<String, Object> objectMap = new HashMap<>();

        for (Map.Entry<String, JsonElement> entrySet : jsonObject.entrySet()) {
            if (entrySet.getValue().isJsonArray())
                objectMap.put(entrySet.getKey(), parseArray(entrySet.getValue().getAsJsonArray(), context));
            else if (entrySet.getValue().isJsonNull())
                objectMap.put(entrySet.getKey(), null);
            else if (entrySet.getValue().isJsonObject())
                objectMap.put(entrySet.getKey(), parseObject(entrySet.getValue().getAsJsonObject(), context));
            else if (entrySet.getValue().isJsonPrimitive())
                objectMap.put(entrySet.getKey(), parsePrimitive(entrySet.getValue().getAsJsonPrimitive()));
        }

        return objectMap;
    }
}
