/*
 * Serializes objects with Jackson, always wrapped as {"talretro": value}. The no-argument
 * constructor makes null values come out as empty strings. valuesAsString and unwrappedArray
 * reconfigure this instance's mapper and return a new serializer sharing that same mapper, so the
 * receiver changes as well.
 */
package cz.talretro.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

/**
 * Wraps every serialized object as {"talretro": ...}.
 */
public class WSJSONSerializer {

    /**
     * Writes every null as "", so a null field appears as "name":"" instead of null.
     */
    public static class NullSerializer extends JsonSerializer<Object> {

        @Override
        public void serialize(Object value, com.fasterxml.jackson.core.JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString("");
        }

    }

    private static class TalretroJsonWrapper {

        /**
         * Field and getter form one property, renamed so the output key is "talretro".
         */
        @JsonProperty("talretro")
        Object content;

        public TalretroJsonWrapper(Object content) {
            this.content = content;
        }

        public Object getContent() {
            return content;
        }
    }

    private final ObjectMapper mapper;

    public WSJSONSerializer() {
        mapper = new ObjectMapper();
        mapper.getSerializerProvider().setNullValueSerializer(new NullSerializer());
    }

    /**
     * Uses the given mapper as is; no null serializer is installed.
     */
    public WSJSONSerializer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Registers serializers that write booleans and numbers as JSON strings, e.g. 12 becomes "12"
     * and false becomes "false".
     */
    public WSJSONSerializer valuesAsString() {
        SimpleModule module = new SimpleModule("ValuesAsString");
        {
            BooleanSerializer bs = new BooleanSerializer();
            module.addSerializer(Boolean.class, bs);
            module.addSerializer(boolean.class, bs);
        }
        {
            NumberSerializer ns = new NumberSerializer();
            module.addSerializer(Number.class, ns);
            module.addSerializer(double.class, ns);
            module.addSerializer(int.class, ns);
        }
        mapper.registerModule(module);
        return new WSJSONSerializer(mapper);
    }

    public WSJSONSerializer unwrappedArray() {
        // A one-element array or collection is written as its single element, e.g. [x] becomes x.
        mapper.enable(SerializationFeature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED);
        return new WSJSONSerializer(mapper);
    }

    public String serialize(Object object) throws JsonProcessingException {
        ObjectWriter ow = mapper.writer();
        return ow.writeValueAsString(new TalretroJsonWrapper(object));
    }

    private static class BooleanSerializer extends JsonSerializer<Boolean> {

        @Override
        public void serialize(Boolean value, com.fasterxml.jackson.core.JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeString(value.toString());
        }
    }

    private static class NumberSerializer extends JsonSerializer<Number> {


        @Override
        public void serialize(Number value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(value.toString());
        }
    }
}
