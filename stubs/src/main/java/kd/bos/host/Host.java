// Stand-in for the host platform's part in calling this module: opens the database, runs the --sql
// files, creates CLASS, turns each JSON argument into its parameter's type, calls METHOD and prints
// the result as JSON. The process ends when the threads the call started are done.
//   Host [--sql FILE]... CLASS METHOD [JSON-ARG]...
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.impl.Database;

public final class Host {
    private Host() {
    }

    public static void main(String[] args) {
        try {
            List<String> rest = new ArrayList<>();
            Database.open().close();
            for (int i = 0; i < args.length; i++) {
                if ("--sql".equals(args[i]) && i + 1 < args.length) {
                    Database.runScript(args[++i]);
                } else {
                    rest.add(args[i]);
                }
            }
            if (rest.size() < 2) {
                System.err.println("usage: Host [--sql FILE]... CLASS METHOD [JSON-ARG]...");
                System.exit(2);
            }
            Object result = call(rest.get(0), rest.get(1), rest.subList(2, rest.size()));
            System.out.println(mapper().writeValueAsString(result));
            // No exit here: the process ends once background work the call started has finished.
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static ObjectMapper mapper() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
            @Override
            public void serialize(DynamicObject value, JsonGenerator gen, SerializerProvider sp) throws IOException {
                sp.defaultSerializeValue(value.values(), gen);
            }
        });
        return new ObjectMapper().registerModule(module).enable(SerializationFeature.INDENT_OUTPUT)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    /** Calls the first public method of that name and arity whose parameters take the JSON arguments. */
    public static Object call(String className, String methodName, List<String> jsonArgs) throws Exception {
        Class<?> type = Class.forName(className);
        // Whole numbers in untyped places (a Map's values) come as Long, as the platform's ids do.
        ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);
        Exception last = new NoSuchMethodException(className + "." + methodName + " with " + jsonArgs.size() + " arguments");
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != jsonArgs.size()) {
                continue;
            }
            Object[] values = new Object[jsonArgs.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(mapper, jsonArgs.get(i), m, i);
                }
            } catch (IOException e) {
                last = e;
                continue;
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
            return m.invoke(target, values);
        }
        throw last;
    }

    private static Object convert(ObjectMapper mapper, String json, Method m, int i) throws IOException {
        if (m.getParameterTypes()[i] == String.class && !json.trim().startsWith("\"") && !"null".equals(json.trim())) {
            return json;
        }
        return mapper.readValue(json, mapper.constructType(m.getGenericParameterTypes()[i]));
    }
}
