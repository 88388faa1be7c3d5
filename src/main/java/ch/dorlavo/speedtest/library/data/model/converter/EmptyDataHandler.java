/*
 * Jackson serializer and deserializer pairs for String, Integer, Long and Double values. Each
 * deserializer reads the current token through getValueAsString. The numeric ones then parse that
 * text with the matching wrapper parse method, so a number may arrive either bare or quoted. Each
 * serializer writes the value straight back out. Model fields such as LogEntry.phase and
 * Mobile.uuid attach the string pair through @JsonDeserialize and @JsonSerialize, so a null text
 * form becomes an empty string on those fields.
 */
package ch.dorlavo.speedtest.library.data.model.converter;

import com.fasterxml.jackson.core.JsonParser;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.DeserializationContext;

import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * This class provide custom functionality for Jackson (de)serialization of values that may be missing
 */
public final class EmptyDataHandler {

    /**
     * Custom deserializer for String type
     */
    public static class EmptyStringDeserializer extends StdDeserializer<String> {

        /**
         * StdDeserializer is Serializable, so each handler pins a fixed version id.
         */
        private static final long serialVersionUID = 1L;

        public EmptyStringDeserializer() {
            this(null);
        }

        public EmptyStringDeserializer(final Class<String> t) {
            super(t);
        }

        @Override
        public String deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            // Both a quoted string and a number token give text here, e.g. the number 42 yields
            // "42"; tokens with no scalar text form give null.
            final String t = jp.getValueAsString();

            //Warning: Here we send back an empty string instead of null.
            if (t == null) {
                return "";
            }

            return t;
        }
    }

    /**
     * Custom serializer for String type
     */
    public static class EmptyStringSerializer extends StdSerializer<String> {

        private static final long serialVersionUID = 1L;

        public EmptyStringSerializer() {
            this(null);
        }

        public EmptyStringSerializer(final Class<String> t) {
            super(t);
        }

        @Override
        public void serialize(final String value, final com.fasterxml.jackson.core.JsonGenerator gen, final SerializerProvider provider) throws IOException {
            // Writes the string unchanged, so an empty string produced by the deserializer goes
            // back out as an empty string rather than null.
            gen.writeString(value);
        }
    }

    /**
     * Custom deserializer for Integer type
     */
    public static class EmptyIntegerDeserializer extends StdDeserializer<Integer> {

        private static final long serialVersionUID = 1L;

        public EmptyIntegerDeserializer() {
            this(null);
        }

        public EmptyIntegerDeserializer(final Class<Integer> t) {
            super(t);
        }

        @Override
        public Integer deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            // Reading text rather than an int lets both 7 and "7" become 7.
            final String t = jp.getValueAsString();

            if (t == null) {
                return null;
            }

            // Text that is not a whole int throws NumberFormatException: "", "12.5" and
            // "3000000000" (past Integer.MAX_VALUE) all fail.
            return Integer.parseInt(t);
        }
    }

    /**
     * Custom serializer for Integer type
     */
    public static class EmptyIntegerSerializer extends StdSerializer<Integer> {

        private static final long serialVersionUID = 1L;

        public EmptyIntegerSerializer() {
            this(null);
        }

        public EmptyIntegerSerializer(final Class<Integer> t) {
            super(t);
        }

        @Override
        public void serialize(final Integer value, final com.fasterxml.jackson.core.JsonGenerator gen, final SerializerProvider provider) throws IOException {
            // The Integer is unboxed to select the int overload of writeNumber.
            gen.writeNumber(value);
        }
    }

    /**
     * Custom deserializer for Long type
     */
    public static class EmptyLongDeserializer extends StdDeserializer<Long> {

        private static final long serialVersionUID = 1L;

        public EmptyLongDeserializer() {
            this(null);
        }

        public EmptyLongDeserializer(final Class<Long> t) {
            super(t);
        }

        @Override
        public Long deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            final String t = jp.getValueAsString();

            if (t == null) {
                return null;
            }

            // Accepts the full long range, e.g. "3000000000" gives 3000000000L; decimal or empty
            // text throws NumberFormatException.
            return Long.parseLong(t);
        }
    }

    /**
     * Custom serializer for Long type
     */
    public static class EmptyLongSerializer extends StdSerializer<Long> {

        private static final long serialVersionUID = 1L;

        public EmptyLongSerializer() {
            this(null);
        }

        public EmptyLongSerializer(final Class<Long> t) {
            super(t);
        }

        @Override
        public void serialize(final Long value, final com.fasterxml.jackson.core.JsonGenerator gen, final SerializerProvider provider) throws IOException {
            gen.writeNumber(value);
        }
    }

    /**
     * Custom deserializer for Double type
     */
    public static class EmptyDoubleDeserializer extends StdDeserializer<Double> {

        private static final long serialVersionUID = 1L;

        public EmptyDoubleDeserializer() {
            this(null);
        }

        public EmptyDoubleDeserializer(final Class<Double> t) {
            super(t);
        }

        @Override
        public Double deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException {
            final String t = jp.getValueAsString();

            if (t == null) {
                return null;
            }

            // parseDouble also takes exponent and special forms: "1e3" gives 1000.0 and "NaN"
            // gives NaN, while empty text throws NumberFormatException.
            return Double.parseDouble(t);
        }
    }

    /**
     * Custom serializer for Double type
     */
    public static class EmptyDoubleSerializer extends StdSerializer<Double> {

        private static final long serialVersionUID = 1L;

        public EmptyDoubleSerializer() {
            this(null);
        }

        public EmptyDoubleSerializer(final Class<Double> t) {
            super(t);
        }

        @Override
        public void serialize(final Double value, final com.fasterxml.jackson.core.JsonGenerator gen, final SerializerProvider provider) throws IOException {
            gen.writeNumber(value);
        }
    }
}
