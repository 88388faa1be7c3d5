package ch.dorlavo.speedtest.library.data.model.converter;

import C.k;

import L.E_2;
import L.h_2;

import com.fasterxml.jackson.databind.deser.std.D_2;
import com.fasterxml.jackson.databind.ser.std.I_2;

/**
 * This class provide custom functionality for Jackson (de)serialization of values that may be missing
 */
public final class EmptyDataHandler {

    /**
     * Custom deserializer for String type
     */
    public static class EmptyStringDeserializer extends D_2<String> {

        /**
         * Fixed so the serialized form of this class stays stable; change it only when that form
         * changes incompatibly.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The model classes name this class only by its type in field annotations, so this
         * argument-free constructor is the one they can use.
         */
        public EmptyStringDeserializer() {
            this(null);
        }

        public EmptyStringDeserializer(final Class<String> t) {
            super(t);
        }

        @Override
        public String deserialize(final k jp, final h_2 ctxt) {
            final String t = jp.p0();

            //Warning: Here we send back an empty string instead of null.
            if (t == null) {
                // This method never returns null: a null text comes back as "", so a field bound
                // to this class may hold "" where the text was null.
                return "";
            }

            return t;
        }
    }

    /**
     * Custom serializer for String type
     */
    public static class EmptyStringSerializer extends I_2<String> {

        /**
         * Kept fixed for the same reason as in EmptyStringDeserializer.
         */
        private static final long serialVersionUID = 1L;

        public EmptyStringSerializer() {
            this(null);
        }

        public EmptyStringSerializer(final Class<String> t) {
            super(t);
        }

        @Override
        public void serialize(final String value, final C.h_2 gen, final E_2 provider) {
            // The value goes to the generator as given, with no null check and no "" substitution.
            gen.Q0(value);
        }
    }

    /**
     * Custom deserializer for Integer type
     */
    public static class EmptyIntegerDeserializer extends D_2<Integer> {

        private static final long serialVersionUID = 1L;

        public EmptyIntegerDeserializer() {
            this(null);
        }

        public EmptyIntegerDeserializer(final Class<Integer> t) {
            super(t);
        }

        @Override
        public Integer deserialize(final k jp, final h_2 ctxt) {
            final String t = jp.p0();

            if (t == null) {
                // Null passes through unchanged, which the boxed Integer return type allows and a
                // primitive int would not.
                return null;
            }

            // Integer.parseInt throws NumberFormatException on "", on surrounding spaces, on a
            // decimal such as "3.5", and on values past the int range, e.g. "2147483648"; it is
            // not caught here.
            return Integer.parseInt(t);
        }
    }

    /**
     * Custom serializer for Integer type
     */
    public static class EmptyIntegerSerializer extends I_2<Integer> {

        private static final long serialVersionUID = 1L;

        public EmptyIntegerSerializer() {
            this(null);
        }

        public EmptyIntegerSerializer(final Class<Integer> t) {
            super(t);
        }

        @Override
        public void serialize(final Integer value, final C.h_2 gen, final E_2 provider) {
            gen.t0(value);
        }
    }

    /**
     * Custom deserializer for Long type
     */
    public static class EmptyLongDeserializer extends D_2<Long> {

        private static final long serialVersionUID = 1L;

        public EmptyLongDeserializer() {
            this(null);
        }

        public EmptyLongDeserializer(final Class<Long> t) {
            super(t);
        }

        @Override
        public Long deserialize(final k jp, final h_2 ctxt) {
            final String t = jp.p0();

            if (t == null) {
                return null;
            }

            // Long.parseLong throws NumberFormatException on "", on decimals and on values past
            // 9223372036854775807; it is not caught here.
            return Long.parseLong(t);
        }
    }

    /**
     * Custom serializer for Long type
     */
    public static class EmptyLongSerializer extends I_2<Long> {

        private static final long serialVersionUID = 1L;

        public EmptyLongSerializer() {
            this(null);
        }

        public EmptyLongSerializer(final Class<Long> t) {
            super(t);
        }

        @Override
        public void serialize(final Long value, final C.h_2 gen, final E_2 provider) {
            gen.u0(value);
        }
    }

    /**
     * Custom deserializer for Double type
     */
    public static class EmptyDoubleDeserializer extends D_2<Double> {

        private static final long serialVersionUID = 1L;

        public EmptyDoubleDeserializer() {
            this(null);
        }

        public EmptyDoubleDeserializer(final Class<Double> t) {
            super(t);
        }

        @Override
        public Double deserialize(final k jp, final h_2 ctxt) {
            final String t = jp.p0();

            if (t == null) {
                return null;
            }

            // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3"
            // (1000.0), "NaN" and "Infinity"; "" still throws NumberFormatException.
            return Double.parseDouble(t);
        }
    }

    /**
     * Custom serializer for Double type
     */
    public static class EmptyDoubleSerializer extends I_2<Double> {

        private static final long serialVersionUID = 1L;

        public EmptyDoubleSerializer() {
            this(null);
        }

        public EmptyDoubleSerializer(final Class<Double> t) {
            super(t);
        }

        @Override
        public void serialize(final Double value, final C.h_2 gen, final E_2 provider) {
            gen.r0(value);
        }
    }
}
