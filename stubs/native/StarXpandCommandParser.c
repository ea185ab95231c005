/*
 * STAND-IN for the maker's native StarXpand encoder (libStarXpandCommandParser.so), which can't be had.
 * Written from the callers in this tree (internal/starxpandcommand/StarXpandCommandParser.kt, a.kt,
 * CommandFormatter.kt, PrinterCommandAppender.kt and the builders); the pom builds it into ${native.dir}.
 *
 * a(jsonStr, emulation, model): byte[]
 *   Encodes the StarXpand JSON that StarXpandCommandBuilder.getCommands() writes, for the StarPRNT emulation
 *   (StarLine takes the same bytes). Any other emulation, or JSON that does not parse, throws
 *   java.lang.IllegalArgumentException: `a` has no error channel on the Kotlin side, so the exception goes
 *   up through printAsync as it is. The model is not used.
 *   Walk: objects without "category" and "Document" blocks are walked through their "contents"; "Printer"
 *   and "Drawer" blocks are encoded; every other category (PageMode, Display, Buzzer, PreSetting ...) and
 *   every unknown method is skipped. A nested "Printer" block keeps its styles to itself: on leaving it the
 *   styles it changed are set back with the same commands. Bytes (well-known Star Line / StarPRNT mode):
 *     Style.Bold           ESC E (1B 45) on, ESC F (1B 46) off
 *     Style.Magnification  ESC i n1 n2 (1B 69), n1 = height-1, n2 = width-1, each 0..5
 *     Style.Alignment      ESC GS a n (1B 1D 61 n), Left 0, Center 1, Right 2
 *     Style.UnderLine      ESC - n (1B 2D 01/00)
 *     Style.Invert         ESC 4 (1B 34) on, ESC 5 (1B 35) off
 *     Action.Print.Text    the content; U+0000..U+00FF as one byte (Latin-1), any other character '?'
 *     Action.Feed.Line     ESC a n (1B 61 n), n lines, split in steps of at most 127
 *     Action.Feed.Unit     ESC J n (1B 4A n), n = height mm * 4 (n/4 mm), split in steps of at most 255
 *     Action.Cut           ESC d n (1B 64 n): Full 2, Partial 3 (feed to the cutter first),
 *                          FullDirect 0, PartialDirect 1; TearOff is skipped (no cut)
 *     Drawer Action.Open   No.1: ESC BEL n1 n2 BEL (1B 07 n1 n2 07), n1 = n2 = on_time / 10 ms (1..255);
 *                          No.2: SUB (1A); No.3 and No.4 are skipped
 *   CommandFormatter.formatString escapes text once before the JSON writer escapes it again, so after JSON
 *   decoding a content string still holds \n, \t, \" and \\ escapes; they are undone here.
 *
 * b(template, fieldData): a(command, errorType, errorCode, errorMessageId)
 *   StarPrinter.template holds the template's JSON text and printAsync passes its commands as field data
 *   (a JSON object). Every ${name} in the template is replaced by the field's value: a string's text, or the
 *   JSON literal of a number, true, false or null, escaped twice (as formatString and then the JSON writer would), so it
 *   reads back as the same text from inside a "content" string. Success: errorType -1, 0, 0.
 *   Errors (ExceptionFactory: type 1 = StarIO10ArgumentException; code 7000 = StarIO10ErrorCode.InvalidTemplate):
 *     field data not a JSON object  -> 1, 7000, 7000 "Field data is Invalid JSON format."
 *     filled template not valid JSON -> 1, 5000, 5000 "JSON format error."
 *     a ${name} with no such field, or whose value is an array or object
 *                                   -> 1, 7000, 5    "Specified argument value is out of specification."
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* ---- a tiny JSON reader: values live in one arena freed at the end of each call ---- */
enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };
typedef struct J {
    int type;
    double num;           /* J_NUM, J_BOOL */
    char *str; size_t len;/* J_STR: decoded UTF-8; J_NUM: raw text */
    struct J **items;     /* J_ARR values, J_OBJ values */
    char **keys;          /* J_OBJ keys */
    int n;
} J;
typedef struct { const char *p, *end; void **blocks; int nblocks, cap; int err; } P;

static void *alloc(P *ps, size_t n) {
    if (ps->nblocks == ps->cap) { ps->cap = ps->cap ? ps->cap * 2 : 64; ps->blocks = realloc(ps->blocks, ps->cap * sizeof(void *)); }
    return ps->blocks[ps->nblocks++] = calloc(1, n ? n : 1);
}
static void arena_free(P *ps) { for (int i = 0; i < ps->nblocks; i++) free(ps->blocks[i]); free(ps->blocks); }
static void ws(P *ps) { while (ps->p < ps->end && (*ps->p == ' ' || *ps->p == '\t' || *ps->p == '\n' || *ps->p == '\r')) ps->p++; }

static void put_utf8(char *out, size_t *o, unsigned c) {
    if (c < 0x80) out[(*o)++] = (char)c;
    else if (c < 0x800) { out[(*o)++] = (char)(0xC0 | c >> 6); out[(*o)++] = (char)(0x80 | (c & 0x3F)); }
    else { out[(*o)++] = (char)(0xE0 | c >> 12); out[(*o)++] = (char)(0x80 | ((c >> 6) & 0x3F)); out[(*o)++] = (char)(0x80 | (c & 0x3F)); }
}

static char *parse_string(P *ps, size_t *len) {
    if (ps->p >= ps->end || *ps->p != '"') { ps->err = 1; return NULL; }
    const char *q = ++ps->p;
    while (q < ps->end && *q != '"') q += *q == '\\' ? 2 : 1;
    char *out = alloc(ps, (size_t)(q - ps->p) + 1); /* decoding never lengthens the text */
    size_t o = 0;
    while (ps->p < ps->end && *ps->p != '"') {
        char c = *ps->p++;
        if (c != '\\') { out[o++] = c; continue; }
        if (ps->p >= ps->end) break;
        c = *ps->p++;
        switch (c) {
        case 'n': out[o++] = '\n'; break;
        case 't': out[o++] = '\t'; break;
        case 'r': out[o++] = '\r'; break;
        case 'b': out[o++] = '\b'; break;
        case 'f': out[o++] = '\f'; break;
        case 'u': {
            unsigned v = 0;
            for (int i = 0; i < 4; i++, ps->p++) {
                char h = ps->p < ps->end ? *ps->p : 'x';
                if (h >= '0' && h <= '9') v = v * 16 + (unsigned)(h - '0');
                else if ((h | 32) >= 'a' && (h | 32) <= 'f') v = v * 16 + (unsigned)((h | 32) - 'a' + 10);
                else { ps->err = 1; return NULL; }
            }
            put_utf8(out, &o, v);
            break;
        }
        default: out[o++] = c; /* \" \\ \/ */
        }
    }
    if (ps->p >= ps->end) { ps->err = 1; return NULL; }
    ps->p++;
    out[o] = 0;
    *len = o;
    return out;
}

static J *parse_value(P *ps, int depth) {
    ws(ps);
    if (ps->p >= ps->end || depth > 64) { ps->err = 1; return NULL; }
    J *v = alloc(ps, sizeof(J));
    char c = *ps->p;
    if (c == '"') { v->type = J_STR; v->str = parse_string(ps, &v->len); }
    else if (c == '{' || c == '[') {
        int obj = c == '{';
        v->type = obj ? J_OBJ : J_ARR;
        ps->p++;
        int cap = 0;
        ws(ps);
        if (ps->p < ps->end && *ps->p == (obj ? '}' : ']')) { ps->p++; return v; }
        while (!ps->err) {
            if (v->n == cap) {
                cap = cap ? cap * 2 : 8;
                J **items = alloc(ps, cap * sizeof(J *)); char **keys = alloc(ps, cap * sizeof(char *));
                if (v->n) { memcpy(items, v->items, v->n * sizeof(J *)); if (obj) memcpy(keys, v->keys, v->n * sizeof(char *)); }
                v->items = items; v->keys = keys;
            }
            if (obj) {
                size_t kl; ws(ps);
                v->keys[v->n] = parse_string(ps, &kl); ws(ps);
                if (ps->err || ps->p >= ps->end || *ps->p++ != ':') { ps->err = 1; break; }
            }
            v->items[v->n++] = parse_value(ps, depth + 1);
            ws(ps);
            if (ps->p < ps->end && *ps->p == ',') { ps->p++; continue; }
            if (ps->p < ps->end && *ps->p == (obj ? '}' : ']')) { ps->p++; break; }
            ps->err = 1;
        }
    } else if (!strncmp(ps->p, "true", 4) && ps->end - ps->p >= 4) { v->type = J_BOOL; v->num = 1; ps->p += 4; }
    else if (!strncmp(ps->p, "false", 5) && ps->end - ps->p >= 5) { v->type = J_BOOL; ps->p += 5; }
    else if (!strncmp(ps->p, "null", 4) && ps->end - ps->p >= 4) { v->type = J_NULL; ps->p += 4; }
    else {
        const char *s = ps->p;
        while (ps->p < ps->end && strchr("+-0123456789.eE", *ps->p)) ps->p++;
        if (ps->p == s) { ps->err = 1; return NULL; }
        v->type = J_NUM; v->len = (size_t)(ps->p - s);
        v->str = alloc(ps, v->len + 1); memcpy(v->str, s, v->len);
        v->num = strtod(v->str, NULL);
    }
    return v;
}

static J *parse_all(P *ps, const char *text) {
    memset(ps, 0, sizeof *ps);
    ps->p = text; ps->end = text + strlen(text);
    J *root = parse_value(ps, 0);
    ws(ps);
    if (ps->p != ps->end) ps->err = 1;
    return ps->err ? NULL : root;
}

static J *get(const J *o, const char *key) {
    if (!o || o->type != J_OBJ) return NULL;
    for (int i = 0; i < o->n; i++) if (!strcmp(o->keys[i], key)) return o->items[i];
    return NULL;
}
static const char *get_str(const J *o, const char *key) { J *v = get(o, key); return v && v->type == J_STR ? v->str : ""; }
static double get_num(const J *o, const char *key, double dflt) { J *v = get(o, key); return v && (v->type == J_NUM || v->type == J_BOOL) ? v->num : dflt; }

/* ---- output buffer ---- */
typedef struct { unsigned char *b; size_t n, cap; } Buf;
static void out(Buf *b, const void *d, size_t n) {
    if (b->n + n > b->cap) { b->cap = (b->n + n) * 2 + 64; b->b = realloc(b->b, b->cap); }
    memcpy(b->b + b->n, d, n); b->n += n;
}
static void out1(Buf *b, int c) { unsigned char x = (unsigned char)c; out(b, &x, 1); }
static void out_s(Buf *b, const char *s) { out(b, s, strlen(s)); }
static int clamp(double v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : (int)v; }

/* ---- encoder ---- */
typedef struct { int bold, width, height, align, underline, invert; } Style;

static void set_bold(Buf *b, int on) { out_s(b, on ? "\x1b" "E" : "\x1b" "F"); }
static void set_mag(Buf *b, int w, int h) { out_s(b, "\x1bi"); out1(b, h - 1); out1(b, w - 1); }
static void set_align(Buf *b, int a) { out_s(b, "\x1b\x1d" "a"); out1(b, a); }
static void set_underline(Buf *b, int on) { out_s(b, "\x1b-"); out1(b, on); }
static void set_invert(Buf *b, int on) { out_s(b, on ? "\x1b" "4" : "\x1b" "5"); }

/* Undoes formatString's escapes and writes the text as Latin-1 bytes. */
static void print_text(Buf *b, const char *s) {
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        unsigned c = *p++;
        if (c == '\\' && *p) {
            c = *p++;
            c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
        } else if (c >= 0xE0 && p[0] && p[1]) { c = ((c & 0x0F) << 12) | ((p[0] & 0x3Fu) << 6) | (p[1] & 0x3Fu); p += 2; }
        else if (c >= 0xC0 && p[0]) { c = ((c & 0x1F) << 6) | (p[0] & 0x3Fu); p++; }
        out1(b, c <= 0xFF ? (int)c : '?');
    }
}

static void printer_block(Buf *b, const J *block, Style *st);

static void printer_item(Buf *b, const J *item, Style *st) {
    const char *cat = get_str(item, "category");
    if (!strcmp(cat, "Printer")) { printer_block(b, item, st); return; }
    const char *m = get_str(item, "method");
    const J *p = get(item, "parameter");
    if (!strcmp(m, "Style.Bold")) set_bold(b, st->bold = get_num(p, "enable", 0) != 0);
    else if (!strcmp(m, "Style.Magnification")) {
        st->width = clamp(get_num(p, "width", 1), 1, 6); st->height = clamp(get_num(p, "height", 1), 1, 6);
        set_mag(b, st->width, st->height);
    } else if (!strcmp(m, "Style.Alignment")) {
        const char *pos = get_str(p, "position");
        set_align(b, st->align = !strcmp(pos, "Center") ? 1 : !strcmp(pos, "Right") ? 2 : 0);
    } else if (!strcmp(m, "Style.UnderLine")) set_underline(b, st->underline = get_num(p, "enable", 0) != 0);
    else if (!strcmp(m, "Style.Invert")) set_invert(b, st->invert = get_num(p, "enable", 0) != 0);
    else if (!strcmp(m, "Action.Print.Text")) print_text(b, get_str(p, "content"));
    else if (!strcmp(m, "Action.Feed.Line")) {
        for (int n = clamp(get_num(p, "lines", 0), 0, 1 << 20); n > 0; n -= 127) { out_s(b, "\x1b" "a"); out1(b, n > 127 ? 127 : n); }
    } else if (!strcmp(m, "Action.Feed.Unit")) {
        for (int n = clamp(get_num(p, "height", 0) * 4 + 0.5, 0, 1 << 20); n > 0; n -= 255) { out_s(b, "\x1bJ"); out1(b, n > 255 ? 255 : n); }
    } else if (!strcmp(m, "Action.Cut")) {
        const char *t = get_str(p, "type");
        int n = !strcmp(t, "Full") ? 2 : !strcmp(t, "Partial") ? 3 : !strcmp(t, "FullDirect") ? 0 : !strcmp(t, "PartialDirect") ? 1 : -1;
        if (n >= 0) { out_s(b, "\x1b" "d"); out1(b, n); }
    }
}

static void printer_block(Buf *b, const J *block, Style *outer) {
    Style st = *outer;
    const J *c = get(block, "contents");
    for (int i = 0; c && c->type == J_ARR && i < c->n; i++) printer_item(b, c->items[i], &st);
    if (st.bold != outer->bold) set_bold(b, outer->bold);
    if (st.width != outer->width || st.height != outer->height) set_mag(b, outer->width, outer->height);
    if (st.align != outer->align) set_align(b, outer->align);
    if (st.underline != outer->underline) set_underline(b, outer->underline);
    if (st.invert != outer->invert) set_invert(b, outer->invert);
}

static void drawer_block(Buf *b, const J *block) {
    const J *c = get(block, "contents");
    for (int i = 0; c && c->type == J_ARR && i < c->n; i++) {
        const J *p = get(c->items[i], "parameter");
        if (strcmp(get_str(c->items[i], "method"), "Action.Open")) continue;
        const char *ch = get_str(p, "channel");
        if (!strcmp(ch, "No.1")) {
            int t = clamp(get_num(p, "on_time", 200) / 10, 1, 255);
            out_s(b, "\x1b\x07"); out1(b, t); out1(b, t); out1(b, 0x07);
        } else if (!strcmp(ch, "No.2")) out1(b, 0x1A);
    }
}

static void walk(Buf *b, const J *node) {
    const char *cat = get_str(node, "category");
    if (!strcmp(cat, "Printer")) { Style st = { 0, 1, 1, 0, 0, 0 }; printer_block(b, node, &st); return; }
    if (!strcmp(cat, "Drawer")) { drawer_block(b, node); return; }
    if (*cat && strcmp(cat, "Document")) return;
    const J *c = get(node, "contents");
    for (int i = 0; c && c->type == J_ARR && i < c->n; i++) walk(b, c->items[i]);
}

static void throw_arg(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
}

JNIEXPORT jbyteArray JNICALL Java_com_starmicronics_stario10_internal_starxpandcommand_StarXpandCommandParser_a(
        JNIEnv *env, jobject self, jstring jsonStr, jstring emulation, jstring model) {
    (void)self; (void)model;
    const char *emu = (*env)->GetStringUTFChars(env, emulation, NULL);
    int supported = !strcmp(emu, "StarPRNT") || !strcmp(emu, "StarLine");
    (*env)->ReleaseStringUTFChars(env, emulation, emu);
    if (!supported) { throw_arg(env, "StarXpand stand-in encodes only the StarPRNT and StarLine emulations"); return NULL; }

    const char *json = (*env)->GetStringUTFChars(env, jsonStr, NULL);
    P ps;
    J *root = parse_all(&ps, json);
    Buf b = { 0 };
    if (root) walk(&b, root);
    (*env)->ReleaseStringUTFChars(env, jsonStr, json);
    arena_free(&ps);
    if (!root) { throw_arg(env, "StarXpand command is not valid JSON"); return NULL; }

    jbyteArray result = (*env)->NewByteArray(env, (jsize)b.n);
    if (result && b.n) (*env)->SetByteArrayRegion(env, result, 0, (jsize)b.n, (const jbyte *)b.b);
    free(b.b);
    return result;
}

/* ---- template filling ---- */

/* One escaping pass as CommandFormatter.formatString plus the JSON writer do it: \ " LF TAB, other controls as \u00XX. */
static void escape_into(Buf *o, const char *s, size_t n) {
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        if (c == '\\') out_s(o, "\\\\");
        else if (c == '"') out_s(o, "\\\"");
        else if (c == '\n') out_s(o, "\\n");
        else if (c == '\t') out_s(o, "\\t");
        else if (c < 0x20) { char u[8]; u[0] = '\\'; u[1] = 'u'; u[2] = '0'; u[3] = '0'; u[4] = "0123456789ABCDEF"[c >> 4]; u[5] = "0123456789ABCDEF"[c & 15]; out(o, u, 6); }
        else out1(o, c);
    }
}

static jobject make_result(JNIEnv *env, const char *command, int type, int code, int messageId) {
    jclass cls = (*env)->FindClass(env, "com/starmicronics/stario10/internal/starxpandcommand/a");
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;III)V");
    if (!ctor) return NULL;
    return (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, command), type, code, messageId);
}

JNIEXPORT jobject JNICALL Java_com_starmicronics_stario10_internal_starxpandcommand_StarXpandCommandParser_b(
        JNIEnv *env, jobject self, jstring templateName, jstring fieldData) {
    (void)self;
    const char *tpl = (*env)->GetStringUTFChars(env, templateName, NULL);
    const char *fd = (*env)->GetStringUTFChars(env, fieldData, NULL);
    P fps, tps;
    J *fields = parse_all(&fps, fd);
    int code = 0, messageId = 0;
    Buf o = { 0 };
    if (!fields || fields->type != J_OBJ) { code = 7000; messageId = 7000; }
    else {
        for (const char *p = tpl; *p && !code; ) {
            const char *close = p[0] == '$' && p[1] == '{' ? strchr(p + 2, '}') : NULL;
            if (!close) { out1(&o, *p++); continue; }
            size_t nl = (size_t)(close - p - 2);
            J *v = NULL;
            for (int i = 0; i < fields->n; i++)
                if (strlen(fields->keys[i]) == nl && !strncmp(fields->keys[i], p + 2, nl)) v = fields->items[i];
            if (!v) { code = 7000; messageId = 5; break; }
            const char *text = v->type == J_STR || v->type == J_NUM ? v->str : v->type == J_NULL ? "null" : v->type == J_BOOL ? (v->num ? "true" : "false") : NULL;
            if (!text) { code = 7000; messageId = 5; break; } /* arrays and objects are not filled in */
            size_t tl = v->type == J_STR || v->type == J_NUM ? v->len : strlen(text);
            Buf once = { 0 };
            escape_into(&once, text, tl);
            escape_into(&o, (const char *)once.b, once.n);
            free(once.b);
            p = close + 1;
        }
    }
    out1(&o, 0);
    if (!code) {
        if (!parse_all(&tps, (const char *)o.b)) { code = 5000; messageId = 5000; }
        arena_free(&tps);
    }
    jobject result = code ? make_result(env, "", 1, code, messageId) : make_result(env, (const char *)o.b, -1, 0, 0);
    free(o.b);
    arena_free(&fps);
    (*env)->ReleaseStringUTFChars(env, templateName, tpl);
    (*env)->ReleaseStringUTFChars(env, fieldData, fd);
    return result;
}
