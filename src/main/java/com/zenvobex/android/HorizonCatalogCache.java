/*
 * Streams catalog JSON into gzip-compressed array files and reads them back item by item, so a
 * response is never held in memory whole. Panel and provider responses are parsed token by token
 * with JsonReader, and value() turns each element into org.json objects. A Writer then appends
 * each object, counts it per category, can hand out a 48-item preview and, when given an index
 * base, also cuts the stream into 120-item block files. Later calls copy, merge or page those
 * files, and keep an ID side file whose stamp ties it to the catalog's modification time and
 * length.
 */
package com.zenvobex.android;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HorizonCatalogCache {
    private HorizonCatalogCache() {}

    /**
     * Summary of one fetched page. total stays -1 unless the response carries a parseable total.
     * size counts the copied objects, and fingerprint folds each identity hash as fingerprint*31 +
     * hash, so pages with the same IDs in the same order get equal values.
     */
    public static final class Page {
        public int total = -1;
        public boolean more;
        public int size;
        public long fingerprint;
    }
    /**
     * Writes a gzip-compressed UTF-8 JSON array; the file only becomes a complete array once
     * close() writes the closing bracket and flushes the last partial block.
     */
    public static final class Writer implements Closeable {
        private final java.io.Writer out;
        private File indexBase;
        /**
         * Buffers up to 120 objects; block N always holds items N*120 to N*120+119 in write order,
         * which read() relies on when it maps cursor/120 to a file.
         */
        private JSONArray block = new JSONArray();
        private int blockNumber;
        private boolean first = true;
        public int total;
        /**
         * Set before the 48th add, it receives the first 48 objects once and is then cleared; with
         * fewer than 48 items it is never called.
         */
        public Preview preview;
        private JSONArray firstItems = new JSONArray();
        /**
         * Keyed by category_id, else category, else the empty string, with one increment per added
         * object.
         */
        public final HashMap<String, Integer> counts = new HashMap<String, Integer>();
        public Writer(File f) throws IOException {
            out = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(
                    new BufferedOutputStream(new FileOutputStream(f))), "UTF-8"));
            out.write('[');
        }
        /**
         * Blocks go to base.block_N and the index to base.blocks; read() looks for them at the
         * catalog's own path, so base has to be the final catalog file for them to be found.
         */
        public Writer(File f, File base) throws IOException {
            this(f);
            indexBase = base;
        }
        /**
         * Each block is written to a .tmp file and then renamed, so a reader sees a whole block or
         * none; an empty buffer writes nothing, so a total that is an exact multiple of 120 leaves
         * no empty trailing block.
         */
        private void flushBlock() throws IOException {
            if (indexBase == null || block.length() == 0) return;
            File blockFile = new File(indexBase.getPath() + ".block_" + blockNumber++);
            File temp = new File(blockFile.getPath() + ".tmp");
            java.io.Writer w = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(
                    new BufferedOutputStream(new FileOutputStream(temp))), "UTF-8"));
            try { w.write(block.toString()); } finally { w.close(); }
            if (!temp.renameTo(blockFile)) throw new IOException("Falha ao salvar bloco");
            block = new JSONArray();
        }
        /**
         * Stamps the index with the catalog's lastModified, its length and the item total; read()
         * trusts the blocks only while both stamp values still match, so this must run after the
         * catalog file has its final contents and place.
         */
        public void publishIndex(File catalog) throws IOException {
            if (indexBase == null) return;
            File blocks = new File(indexBase.getPath() + ".blocks");
            File temp = new File(blocks.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
            try {
                out.writeLong(catalog.lastModified());
                out.writeLong(catalog.length());
                out.writeInt(total);
            } finally { out.close(); }
            if (!temp.renameTo(blocks)) throw new IOException("Falha ao salvar índice");
        }
        public void add(JSONArray array) throws Exception {
            for (int i = 0; i < array.length(); i++) { JSONObject o = array.optJSONObject(i); if (o != null) add(o); }
        }
        public void add(JSONObject object) throws Exception {
            // Checked once per item, so a cancelled load stops at the next object rather than
            // finishing the stream.
            if (Thread.currentThread().isInterrupted()) throw new IOException("Carga cancelada");
            // A comma goes before every item except the first, which keeps the array valid JSON.
            if (!first) out.write(','); first = false;
            out.write(object.toString()); total++;
            if (indexBase != null) { block.put(object); if (block.length() == 120) flushBlock(); }
            String cat = object.optString("category_id", object.optString("category", ""));
            counts.put(cat, counts.containsKey(cat) ? counts.get(cat) + 1 : 1);
            // At the 48th item the collected list goes to the preview and both fields are nulled,
            // so later adds skip this branch.
            if (preview != null && total <= 48) { firstItems.put(object);
                if (total == 48) { preview.ready(firstItems); preview = null; firstItems = null; } }
        }
        @Override
        public void close() throws IOException { try { out.write(']'); } finally { out.close(); } flushBlock(); }
    }

    public interface Preview { void ready(JSONArray items) throws Exception; }
    public interface Visitor { void item(JSONObject item) throws Exception; }

    /**
     * Recursively converts the next JSON value; a number becomes a Long if it parses as one, else
     * a Double, else its raw text, e.g. "12" gives 12L and "1e3" gives 1000.0.
     */
    private static Object value(JsonReader r) throws Exception {
        JsonToken t = r.peek();
        if (t == JsonToken.BEGIN_OBJECT) { JSONObject o = new JSONObject(); r.beginObject(); while (r.hasNext()) o.put(r.nextName(), value(r)); r.endObject(); return o; }
        if (t == JsonToken.BEGIN_ARRAY) { JSONArray a = new JSONArray(); r.beginArray(); while (r.hasNext()) a.put(value(r)); r.endArray(); return a; }
        if (t == JsonToken.NULL) { r.nextNull(); return JSONObject.NULL; }
        if (t == JsonToken.BOOLEAN) return r.nextBoolean();
        String s = r.nextString(); if (t == JsonToken.NUMBER) { try { return Long.valueOf(s); } catch (Exception e) { try { return Double.valueOf(s); } catch (Exception ignored) { return s; } } } return s;
    }
    /**
     * Reads a panel response object. Only the first "items" or "data" key holding an array is
     * copied. total is parsed from its text form, so 250 and "250" both give 250. has_more is true
     * for true, "true" or 1, and success turns false only for false or "false".
     */
    public static Page copyResponse(InputStream input, Writer output) throws Exception {
        JsonReader r = new JsonReader(new InputStreamReader(input, "UTF-8"));
        Page page = new Page(); boolean success = true, catalog = false;
        try {
            r.beginObject();
            while (r.hasNext()) {
                String name = r.nextName();
                // Once one array has been copied, a later items or data key falls through to
                // skipValue.
                if ((name.equals("items") || name.equals("data")) && r.peek() == JsonToken.BEGIN_ARRAY && !catalog) {
                    catalog = true; r.beginArray();
                    while (r.hasNext()) { Object v = value(r); if (v instanceof JSONObject) { output.add((JSONObject) v);
                        // Elements that are not objects are dropped and count toward neither size
                        // nor fingerprint.
                        page.fingerprint = page.fingerprint * 31L + identity((JSONObject) v).hashCode(); page.size++; } }
                    r.endArray();
                } else if (name.equals("total")) {
                    Object v = value(r); try { page.total = Integer.parseInt(String.valueOf(v)); } catch (Exception ignored) {}
                } else if (name.equals("has_more")) {
                    Object v = value(r); page.more = Boolean.TRUE.equals(v) || "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
                } else if (name.equals("success")) {
                    Object v = value(r); success = !Boolean.FALSE.equals(v) && !"false".equalsIgnoreCase(String.valueOf(v));
                } else r.skipValue();
            }
            r.endObject();
            // Items already streamed into output stay there when this throws.
            if (!success || !catalog) throw new IOException("O painel não retornou o catálogo");
        } finally { r.close(); }
        return page;
    }
    /**
     * A missing file visits nothing; array elements that are not objects are skipped.
     */
    public static void visit(File file, Visitor visitor) throws Exception {
        if (!file.exists()) return;
        JsonReader r = new JsonReader(new InputStreamReader(new GZIPInputStream(
            new BufferedInputStream(new FileInputStream(file))), "UTF-8"));
        try {
            r.beginArray();
            while (r.hasNext()) { Object v = value(r); if (v instanceof JSONObject) visitor.item((JSONObject) v); }
            r.endArray();
        } finally { r.close(); }
    }
    /**
     * An empty folder copies everything; otherwise only category_id is compared, without the
     * category fallback that counts and read() use.
     */
    public static void copyFolder(File source, final Writer output, final String folder) throws Exception {
        visit(source, new Visitor() { public void item(JSONObject item) throws Exception {
            if (folder.length() == 0 || folder.equals(item.optString("category_id", ""))) output.add(item); } });
    }
    /**
     * Needs a top-level array; each object is passed through provider.normalize with the category
     * before writing, and total is set to size since no count is read from the stream.
     */
    public static Page copyProviderResponse(InputStream input, Writer output, HorizonDirectProvider provider, String category) throws Exception {
        JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
        Page page = new Page();
        try {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) throw new IOException("O provedor não retornou o catálogo");
            reader.beginArray();
            while (reader.hasNext()) {
                Object value = value(reader);
                if (!(value instanceof JSONObject)) continue;
                JSONObject item = provider.normalize((JSONObject) value, category);
                output.add(item); page.size++;
                page.fingerprint = page.fingerprint * 31L + identity(item).hashCode();
            }
            reader.endArray();
            page.total = page.size;
            return page;
        } finally { reader.close(); }
    }
    /**
     * Unlike visit, a missing source is not skipped: opening it throws.
     */
    public static void copy(File source, Writer output) throws Exception {
        JsonReader r = new JsonReader(new InputStreamReader(new GZIPInputStream(
            new BufferedInputStream(new FileInputStream(source))), "UTF-8"));
        try { r.beginArray(); while (r.hasNext()) { Object v = value(r);
            if (v instanceof JSONObject) output.add((JSONObject) v); } r.endArray(); }
        finally { r.close(); }
    }
    /**
     * Uses the first non-empty of id, stream_id and series_id; objects with none are keyed by
     * their full JSON text, so only exact duplicates collapse.
     */
    private static String identity(JSONObject o) {
        String[] k = {"id", "stream_id", "series_id"}; for (String s : k) { String v = o.optString(s, ""); if (v.length() > 0) return v; }
        return "anonymous:" + o.toString();
    }
    public static final class Merge { public int total, previous, added; }
    /**
     * Reads prev, then crawl, skipping missing files, and keeps the first occurrence of each
     * identity. An item present in both keeps prev's version and counts as previous. For example,
     * prev {a,b} and crawl {b,c} give previous 2, added 1 and total 3. The output is closed even
     * on failure.
     */
    public static Merge appendNew(File prev, File crawl, File output) throws Exception {
        HashSet<String> ids = new HashSet<String>(); Merge result = new Merge();
        final Writer out = new Writer(output);
        try {
            for (File source : new File[]{prev, crawl}) {
                if (!source.exists()) continue;
                JsonReader r = new JsonReader(new InputStreamReader(new GZIPInputStream(
                    new BufferedInputStream(new FileInputStream(source))), "UTF-8"));
                try { r.beginArray(); while (r.hasNext()) { if (Thread.currentThread().isInterrupted()) throw new IOException("Verificação cancelada");
                    JSONObject item = (JSONObject) value(r); if (ids.add(identity(item))) { out.add(item); if (source.equals(prev)) result.previous++; else result.added++; } }
                    r.endArray(); } finally { r.close(); }
            }
        } finally { out.close(); }
        result.total = out.total; return result;
    }
    // A validade do índice de IDs inclui data e tamanho do catálogo.
    public static synchronized File ensureIds(File catalog) throws Exception {
        // Synchronized so concurrent callers do not build the same temp file at once; an existing
        // ids file is reused only when its stamp matches the catalog's current lastModified and
        // length.
        final File ids = new File(catalog.getPath() + ".ids"); File stamp = new File(catalog.getPath() + ".ids_stamp");
        long lm = catalog.lastModified(), len = catalog.length();
        if (ids.exists() && stamp.exists()) { DataInputStream s = new DataInputStream(new FileInputStream(stamp));
            try { if (s.readLong() == lm && s.readLong() == len) return ids; } finally { s.close(); } }
        // The list is built in a .tmp file so the live ids file is replaced only by a complete
        // one.
        File tempIds = new File(ids.getPath() + ".tmp"); DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempIds)));
        JsonReader r;
        // A catalog that cannot be opened still closes the ids file opened above.
        try { r = new JsonReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(catalog))), "UTF-8")); }
        catch (IOException e) { out.close(); throw e; }
        try { r.beginArray(); while (r.hasNext()) { if (Thread.currentThread().isInterrupted()) throw new IOException("Índice cancelado");
            String id = "", alternate = ""; r.beginObject(); while (r.hasNext()) { String key = r.nextName();
                // id wins over stream_id and series_id whatever the key order; alternate keeps the
                // first of the other two seen. Only string or number values count, and items with
                // neither write nothing.
                if ((key.equals("id") || key.equals("stream_id") || key.equals("series_id")) && (r.peek() == JsonToken.STRING || r.peek() == JsonToken.NUMBER)) {
                    String value = r.nextString(); if (key.equals("id")) id = value; else if (alternate.length() == 0) alternate = value;
                } else r.skipValue(); } r.endObject(); if (id.length() == 0) id = alternate;
            if (id.length() > 0) out.writeUTF(id); }
            r.endArray(); } finally { try { r.close(); } finally { out.close(); } }
        // If the catalog changed while it was scanned, the partial list is discarded rather than
        // stamped with stale values.
        if (catalog.lastModified() != lm || catalog.length() != len) { tempIds.delete(); throw new IOException("Catálogo atualizado durante indexação"); }
        if (!tempIds.renameTo(ids)) throw new IOException("Falha ao salvar índice de pastas");
        // The stamp is written last, after the ids rename, so it only vouches for an ids file that
        // was fully written.
        File tempStamp = new File(stamp.getPath() + ".tmp"); DataOutputStream s = new DataOutputStream(new FileOutputStream(tempStamp));
        try { s.writeLong(lm); s.writeLong(len); } finally { s.close(); }
        if (!tempStamp.renameTo(stamp)) throw new IOException("Falha ao salvar validade do índice"); return ids;
    }
    /**
     * Reads writeUTF entries until EOF. For each wanted ID it appends label joined by " • " unless
     * that label is already listed, so adding A then B gives "A • B", and adding A again changes
     * nothing.
     */
    public static void matchFolder(File catalog, Set<String> wanted, Map<String, String> output, String label) throws Exception {
        File ids = ensureIds(catalog); DataInputStream reader = new DataInputStream(new BufferedInputStream(new FileInputStream(ids)));
        try { while (true) { try { String id = reader.readUTF(); if (!wanted.contains(id)) continue;
                String old = output.get(id); if (old == null) output.put(id, label); else if (!Arrays.asList(old.split(" • ")).contains(label))
                    output.put(id, old + " • " + label); } catch (EOFException done) { break; } }
        } finally { reader.close(); }
    }
    /**
     * Returns items from start, up to limit, where limit <= 0 means no limit. A non-empty category
     * filters on category_id, falling back to category, and compact keeps only a fixed set of
     * keys.
     */
    public static JSONArray read(File file, String category, int start, int limit, boolean compact) throws Exception {
        // Navegação completa lê dos blocos comprimidos quando o índice de blocos está válido.
        if (category.length() == 0 && limit > 0 && !compact) { File blocks = new File(file.getPath() + ".blocks");
            if (blocks.exists()) { DataInputStream s = new DataInputStream(new FileInputStream(blocks)); boolean current; int total;
                try { current = s.readLong() == file.lastModified() && s.readLong() == file.length(); total = s.readInt(); } finally { s.close(); }
                if (current) { JSONArray selected = new JSONArray();
                    // For example, start 350 and limit 30 read 10 items from block_2 at offset
                    // 110, then 20 from block_3 at offset 0.
                    for (int cursor = start; cursor < total && selected.length() < limit; ) {
                        File block = new File(file.getPath() + ".block_" + (cursor / 120));
                        if (!block.exists()) break; int offset = cursor % 120;
                        JSONArray part = read(block, "", offset, Math.min(limit - selected.length(), 120 - offset), false);
                        if (part.length() == 0) break; for (int i = 0; i < part.length(); i++) selected.put(part.optJSONObject(i)); cursor += part.length(); }
                    // If the blocks yield nothing while start is below total, such as when a block
                    // file is missing, the full scan below runs instead.
                    if (selected.length() > 0 || start >= total) return selected; } } }
        JSONArray result = new JSONArray(); int matched = 0, added = 0;
        JsonReader r = new JsonReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))), "UTF-8"));
        try { r.beginArray(); while (r.hasNext()) {
            // Without a category, the first start values are skipped without being converted into
            // objects.
            if (category.length() == 0 && matched < start) { r.skipValue(); matched++; continue; }
            JSONObject item = (JSONObject) value(r);
            if (category.length() > 0 && !category.equals(item.optString("category_id", item.optString("category", "")))) continue;
            // With a category, position counts only matching items, so start is an offset within
            // that category.
            int position = matched++; if (position < start) continue;
            if (compact) { JSONObject slim = new JSONObject();
                for (String key : new String[]{"id", "stream_id", "series_id", "name", "title", "category_id", "cover", "cover_big", "image", "stream_icon", "container_extension", "rating", "duration", "runtime", "plot", "description"})
                    if (item.has(key)) slim.put(key, item.get(key)); item = slim; }
            result.put(item); added++; if (limit > 0 && added >= limit) return result; } }
        finally { r.close(); } return result;
    }
    /**
     * Copies source into a new unindexed writer; any failure, checked or not, is rethrown through
     * sneakyThrow without wrapping.
     */
    public static Merge liveSnapshot(File source, File output) {
        try {
            Writer writer = new Writer(output); try { copy(source, writer); } finally { writer.close(); }
            Merge merge = new Merge(); merge.added = 1; merge.total = writer.total; return merge;
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    // Relança a exceção original sem exigir declaração no método chamador.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
