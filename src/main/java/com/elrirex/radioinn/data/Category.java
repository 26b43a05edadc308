/*
 * Builds the fixed list of browse categories by pairing three parallel tables index by index: a
 * drawable symbol, a display name, and an id with its type from the nested CategoryId list.
 * Position is the only link between the tables, so adding, removing or moving an entry in one
 * table needs the same change at the same index in the other two.
 */
package com.elrirex.radioinn.data;

import com.elrirex.radioinn.R;

import java.util.ArrayList;

public class Category {

    /**
     * Kinds of category, kept in type; CategoryId gives entry 0 the rank type, the next six the
     * station type and the last seven the genre type.
     */
    public static final int TYPE_RANK = 0;
    public static final int TYPE_STATION = 1;
    public static final int TYPE_GENRE = 2;

    /**
     * One symbol per category, in the same order as sNames and CategoryId.list().
     */
    private static final int[] sSymbols = {R.drawable.category_symbol_rank, R.drawable.category_symbol_sbs,
            R.drawable.category_symbol_kbs, R.drawable.category_symbol_mbc, R.drawable.category_symbol_kmtv,
            R.drawable.category_symbol_ddanzi, R.drawable.category_symbol_bbc, R.drawable.category_symbol_news,
            R.drawable.category_symbol_economy, R.drawable.category_symbol_edu, R.drawable.category_symbol_culture,
            R.drawable.category_symbol_music, R.drawable.category_symbol_sport, R.drawable.category_symbol_tech};

    private static final String[] sNames = {"Ranking", "SBS", "KBS", "MBC", "국민TV", "딴지일보", "BBC",
            "News", "Economy", "Education",  "Culture", "Music", "Sport", "Tech"};

    public int drawable;
    public String name;
    public String id;
    public int type;

    public Category(int drawable, String name, CategoryId categoryId) {
        this.drawable = drawable;
        this.name = name;
        this.id = categoryId.id;
        this.type = categoryId.type;
    }

    /**
     * Returns a new list on each call. If the three tables differ in length, the loop is skipped
     * and the list comes back empty rather than mismatched. With fourteen entries in each, entry 0
     * is "Ranking", with the rank symbol and an empty id.
     */
    public static ArrayList<Category> list() {
        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<CategoryId> categoryIds = CategoryId.list();

        if (sSymbols.length == sNames.length && sNames.length == categoryIds.size()) {
            for(int i = 0; i < sSymbols.length; i++) {
                categories.add(new Category(sSymbols[i], sNames[i], categoryIds.get(i)));
            }
        }

        return categories;
    }

    private static class CategoryId {
        public String id;
        public int type;

        public CategoryId(String id, int type) {
            this.id = id;
            this.type = type;
        }

        public static ArrayList<CategoryId> list() {
            // Double-brace initialisation, an anonymous ArrayList subclass whose initialiser adds
            // the entries in the order list() pairs them with sSymbols and sNames.
            return new ArrayList<CategoryId>() {{
                add(new CategoryId("", Category.TYPE_RANK));
                add(new CategoryId("419028603", Category.TYPE_STATION)); // SBS
                add(new CategoryId("390302364", Category.TYPE_STATION)); // KBS
                add(new CategoryId("384922652", Category.TYPE_STATION)); // MBC
                add(new CategoryId("929846423", Category.TYPE_STATION)); // 국민
                add(new CategoryId("535278981", Category.TYPE_STATION)); // 딴지
                add(new CategoryId("121676617", Category.TYPE_STATION)); // BBC
                add(new CategoryId("1311", Category.TYPE_GENRE)); // News
                add(new CategoryId("1321", Category.TYPE_GENRE)); // Economy
                add(new CategoryId("1304", Category.TYPE_GENRE)); // Education
                add(new CategoryId("1301", Category.TYPE_GENRE)); // Culture
                add(new CategoryId("1310", Category.TYPE_GENRE)); // Music
                add(new CategoryId("1316", Category.TYPE_GENRE)); // Sport
                add(new CategoryId("1318", Category.TYPE_GENRE)); // Tech
            }};
        }
    }
}
