// Stand-in for Minecraft: TagParser (reads SNBT text such as {id:"x",n:3b,l:[1,2],a:[I;1,2]} into tags).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

public class TagParser {
    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos != text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String msg) { return new CommandSyntaxException(msg, s, pos); }

    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

    private boolean peek(char c) {
        skip();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.valueOf(quoted());
        String word = unquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { pos++; return tag; }
        do {
            skip();
            String key = peek('"') || peek('\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
        } while (comma());
        expect('}');
        return tag;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Long> values = new ArrayList<>();
            if (!peek(']')) {
                do {
                    if (!(value() instanceof NumericTag n)) throw error("Expected a number in the array");
                    values.add(n.getAsLong());
                } while (comma());
            }
            expect(']');
            if (kind == 'I') return new IntArrayTag(values);
            if (kind == 'L') return new LongArrayTag(values);
            return new ByteArrayTag(values);
        }
        ListTag list = new ListTag();
        if (peek(']')) { pos++; return list; }
        do {
            try {
                list.add(value());
            } catch (IllegalArgumentException e) {
                throw error(e.getMessage());
            }
        } while (comma());
        expect(']');
        return list;
    }

    private boolean comma() {
        if (peek(',')) { pos++; return true; }
        return false;
    }

    /**
     * A backslash here escapes any following character, which is then kept as it is; Brigadier's
     * string reader, which Minecraft uses, accepts only the quote character or a backslash after
     * an escape and rejects anything else.
     */
    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '\\' && pos < s.length()) sb.append(s.charAt(pos++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    /**
     * Character.isLetterOrDigit also accepts non-ASCII letters and digits, while Minecraft allows
     * only ASCII letters, digits and _-.+ in unquoted text.
     */
    private String unquoted() {
        skip();
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_-.+".indexOf(s.charAt(pos)) >= 0)) pos++;
        return s.substring(start, pos);
    }

    private static Tag typed(String w) {
        try {
            // Only the exact lowercase words true and false become byte tags here; Minecraft
            // matches them ignoring case, so TRUE gives 1b there but a string tag here.
            if (w.equals("true")) return ByteTag.valueOf(true);
            if (w.equals("false")) return ByteTag.valueOf(false);
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            if (w.matches("[-+]?\\d+[bBsSlL]")) {
                return switch (last) {
                    case 'b' -> ByteTag.valueOf(Byte.parseByte(body));
                    case 's' -> ShortTag.valueOf(Short.parseShort(body));
                    default -> LongTag.valueOf(Long.parseLong(body));
                };
            }
            if (w.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(w));
            if (w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]")) return FloatTag.valueOf(Float.parseFloat(body));
            if (w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]?") && w.matches(".*[.eEdD].*"))
                return DoubleTag.valueOf(Double.parseDouble(last == 'd' ? body : w));
        } catch (NumberFormatException e) {
            // out of range: read as text
        }
        return StringTag.valueOf(w);
    }
}
