package sg.landevik.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import sg.landevik.core.community.Community;
import sg.landevik.core.member.Fesser;
import sg.landevik.core.topic.Topic;

/**
 * Base of every entity the API sends. A field declared as AbstractEntity (such as a saved canvas
 * entry) is written with its "type" and read back as that subclass.
 */
@JsonAdapter(AbstractEntity.EntityAdapter.class)
public abstract class AbstractEntity {
    // Same date format as Core's Gson, so entity JSON round-trips through either.
    protected static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    // "community", "topic" or "fesser"
    protected String type;

    public static class EntityAdapter extends TypeAdapter<AbstractEntity> {
        @Override
        public void write(JsonWriter out, AbstractEntity value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            JsonObject json = gson.toJsonTree(value).getAsJsonObject();
            if (!json.has("type")) {
                json.addProperty("type", value instanceof Community ? "community" : value instanceof Topic ? "topic" : "fesser");
            }
            gson.toJson(json, out);
        }

        @Override
        public AbstractEntity read(JsonReader in) throws IOException {
            JsonElement json = new JsonParser().parse(in);
            if (!json.isJsonObject()) {
                return null;
            }
            String type = json.getAsJsonObject().has("type") ? json.getAsJsonObject().get("type").getAsString() : "";
            Class<? extends AbstractEntity> entityClass = "community".equals(type) ? Community.class : "topic".equals(type) ? Topic.class : Fesser.class;
            return gson.fromJson(json, entityClass);
        }
    }
}
