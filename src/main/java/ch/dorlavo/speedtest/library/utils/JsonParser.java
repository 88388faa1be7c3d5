package ch.dorlavo.speedtest.library.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads JSON text into maps, lists or classes with Jackson's ObjectMapper.
 */
public class JsonParser {
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Any Jackson failure (bad syntax, empty input, wrong shape) is reported as JsonParseException.
   */
  public <T> T parse(String json, TypeReference<T> type) throws JsonParseException {
    try {
      return mapper.readValue(json, type);
    } catch (JsonParseException e) {
      throw e;
    } catch (JsonProcessingException e) {
      throw new JsonParseException(null, e.getOriginalMessage(), e);
    }
  }

  public <T> T fromJson(String json, Class<T> clazz) throws IOException {
    return mapper.readValue(json, clazz);
  }
}
