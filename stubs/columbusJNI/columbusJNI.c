/*
 * Stand-in for the native Columbus Extract SDK (library "columbusJNI"), which cannot be had here.
 *
 * A plain engine against JNI for the natives that the project's Java code reaches: it stores what it is
 * given (documents, declared fields, stream sets) and does simple, honest work. Learning keeps per class
 * the words of its documents and per field the page, box and sample values; extraction classifies a
 * document by the share of its words found in each class and takes each field from the words at the
 * learned place (or, failing that, from a learned value found among the words); locating finds runs of
 * words equal to a value. The model (.xtr) and the stream set files (.ptb documents, .cbm declared
 * fields) are plain binary files that only this stand-in writes and reads.
 *
 * Rules: copy in, copy out; every native tolerates cppObj == 0; no exception is thrown to Java.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "com_velrelin_capture_columbus_BatchStreamSet.h"
#include "com_velrelin_capture_columbus_BoundingBox.h"
#include "com_velrelin_capture_columbus_Columbus.h"
#include "com_velrelin_capture_columbus_DataCell.h"
#include "com_velrelin_capture_columbus_DocumentAdapter.h"
#include "com_velrelin_capture_columbus_ExtractedData.h"
#include "com_velrelin_capture_columbus_FieldDeclaration.h"
#include "com_velrelin_capture_columbus_FieldExtractor.h"
#include "com_velrelin_capture_columbus_FieldInfo.h"
#include "com_velrelin_capture_columbus_PageInfo.h"
#include "com_velrelin_capture_columbus_WordInfo.h"
#include "com_velrelin_capture_columbus_stdstream_StdFileInputOutputStream.h"

#define PKG "com/velrelin/capture/columbus/"
#define J(cls, name) Java_com_velrelin_capture_columbus_##cls##_##name

/* ---------- data ---------- */

typedef struct { int l, t, r, b; } Box;
typedef struct { int len; char *data; } Bytes;          /* len -1: null */
typedef struct { Box box; int page, line, textOffset, conf; } Word;
typedef struct { Box box; int wordOffset; float angle; int origin; } Page;
typedef struct { Box box; int fieldId, fieldOffset, textOffset, page; } Field;
typedef struct { Box box; int fieldId; Bytes value; } Limited;   /* limited learning: field value at a box */
typedef struct {
    int nw, np, nf, nl, id;
    Word *w; Page *p; Field *f; Limited *ll;
    Bytes text, fileName, className;
} Doc;
typedef struct { int id, required; Bytes name, type, format, constant; } Decl;
typedef struct { int n; Decl *d; } Decls;
typedef struct { Box box; Bytes content; float conf; int wordIndex, page; } Cell;
typedef struct { Box box; int fieldId, n; float conf; Bytes ident; Cell *cells; } XData;
typedef struct { int fieldId, page; Box box; Bytes value; } Sample;
typedef struct { Bytes id; int nw, ns; Bytes *words; Sample *s; } Class;
typedef struct { Decls decls; int nc; Class *c; } Model;
typedef struct { char *path; } Stream;
typedef struct { Bytes base; Decls decls; int nd, isOpen, dirty, cur; Doc **docs; char *xtr; } Set;
typedef struct {
    Decls decls, setDecls; int positional, utf8, connected, nd; Doc **docs; char *xtr, *lastModel; Bytes base;
} Extractor;

static jfieldID fidCpp;
static FILE *logFile;
static pthread_mutex_t logLock = PTHREAD_MUTEX_INITIALIZER;

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*e)->FindClass(e, PKG "CppWrapper");
    if (!c) return JNI_ERR;
    fidCpp = (*e)->GetFieldID(e, c, "cppObj", "J");
    return JNI_VERSION_1_6;
}

static void logmsg(const char *fmt, ...) {
    pthread_mutex_lock(&logLock);
    if (logFile) {
        va_list ap;
        va_start(ap, fmt);
        vfprintf(logFile, fmt, ap);
        va_end(ap);
        fputc('\n', logFile);
        fflush(logFile);
    }
    pthread_mutex_unlock(&logLock);
}

static void *H(JNIEnv *e, jobject o) {
    return o ? (void *) (intptr_t) (*e)->GetLongField(e, o, fidCpp) : NULL;
}

static void setH(JNIEnv *e, jobject o, void *p) {
    (*e)->SetLongField(e, o, fidCpp, (jlong) (intptr_t) p);
}

static void *zalloc(size_t n) { return calloc(1, n ? n : 1); }

/* ---------- bytes ---------- */

static Bytes bnull(void) { Bytes b = { -1, NULL }; return b; }

static Bytes bmake(const char *data, int len) {
    Bytes b = { len, NULL };
    if (len < 0) return bnull();
    b.data = malloc(len + 1);
    if (len) memcpy(b.data, data, len);
    b.data[len] = 0;
    return b;
}

static Bytes bdup(const Bytes *s) { return s->len < 0 ? bnull() : bmake(s->data, s->len); }
static void bfree(Bytes *b) { free(b->data); *b = bnull(); }
static int beq(const Bytes *a, const Bytes *b) { return a->len == b->len && (a->len <= 0 || !memcmp(a->data, b->data, a->len)); }

static Bytes fromJ(JNIEnv *e, jbyteArray a) {
    if (!a) return bnull();
    int n = (*e)->GetArrayLength(e, a);
    Bytes b = bmake("", 0);
    b.data = realloc(b.data, n + 1);
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *) b.data);
    b.data[n] = 0;
    b.len = n;
    return b;
}

static jbyteArray toJ(JNIEnv *e, const Bytes *b) {
    if (b->len < 0) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, b->len);
    (*e)->SetByteArrayRegion(e, a, 0, b->len, (const jbyte *) b->data);
    return a;
}

static char *strcopy(const char *s) { return s ? strdup(s) : NULL; }

/* ---------- documents ---------- */

static Doc *docNew(void) {
    Doc *d = zalloc(sizeof(Doc));
    d->text = bnull(); d->fileName = bnull(); d->className = bnull();
    return d;
}

static void docFree(Doc *d) {
    if (!d) return;
    free(d->w); free(d->p); free(d->f);
    for (int i = 0; i < d->nl; i++) bfree(&d->ll[i].value);
    free(d->ll);
    bfree(&d->text); bfree(&d->fileName); bfree(&d->className);
    free(d);
}

static void *memdup(const void *p, size_t n) { void *q = zalloc(n); if (n) memcpy(q, p, n); return q; }

static Doc *docCopy(const Doc *s) {
    Doc *d = docNew();
    *d = *s;
    d->w = memdup(s->w, s->nw * sizeof(Word));
    d->p = memdup(s->p, s->np * sizeof(Page));
    d->f = memdup(s->f, s->nf * sizeof(Field));
    d->ll = memdup(s->ll, s->nl * sizeof(Limited));
    for (int i = 0; i < s->nl; i++) d->ll[i].value = bdup(&s->ll[i].value);
    d->text = bdup(&s->text); d->fileName = bdup(&s->fileName); d->className = bdup(&s->className);
    return d;
}

/* Text of the NUL-terminated string at offset off of the document text. */
static Bytes textAt(const Doc *d, int off) {
    if (d->text.len < 0 || off < 0 || off >= d->text.len) return bmake("", 0);
    return bmake(d->text.data + off, (int) strnlen(d->text.data + off, d->text.len - off));
}

/* Lower case letters and digits (and any non-ASCII byte) of s; punctuation and case aside. */
static int norm(const char *s, int n, char *out) {
    int k = 0;
    for (int i = 0; i < n; i++) {
        unsigned char c = (unsigned char) s[i];
        if (c >= 'A' && c <= 'Z') out[k++] = (char) (c - 'A' + 'a');
        else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c >= 0x80) out[k++] = (char) c;
    }
    out[k] = 0;
    return k;
}

static Bytes normWord(const Doc *d, int i) {
    Bytes t = textAt(d, d->w[i].textOffset);
    Bytes n = bmake("", 0);
    n.data = realloc(n.data, t.len + 1);
    n.len = norm(t.data, t.len, n.data);
    bfree(&t);
    return n;
}

/* Start indices of the runs of consecutive words equal to value (its blank-separated tokens). */
static int locate(const Doc *d, const char *value, int vlen, int **starts, int *ntok) {
    char *tok[256];
    int nt = 0, i = 0, found = 0;
    while (i < vlen && nt < 256) {
        while (i < vlen && (value[i] == ' ' || value[i] == '\t' || value[i] == '\n' || value[i] == '\r')) i++;
        int s = i;
        while (i < vlen && !(value[i] == ' ' || value[i] == '\t' || value[i] == '\n' || value[i] == '\r')) i++;
        if (i > s) {
            tok[nt] = malloc(i - s + 1);
            if (norm(value + s, i - s, tok[nt]) > 0) nt++; else free(tok[nt]);
        }
    }
    *starts = zalloc(sizeof(int) * (d->nw + 1));
    *ntok = nt;
    if (nt > 0) {
        Bytes *nw = malloc(sizeof(Bytes) * (d->nw + 1));
        for (int w = 0; w < d->nw; w++) nw[w] = normWord(d, w);
        for (int w = 0; w + nt <= d->nw; w++) {
            int ok = 1;
            for (int j = 0; j < nt && ok; j++) ok = !strcmp(nw[w + j].data, tok[j]);
            if (ok) (*starts)[found++] = w;
        }
        for (int w = 0; w < d->nw; w++) bfree(&nw[w]);
        free(nw);
    }
    for (int j = 0; j < nt; j++) free(tok[j]);
    return found;
}

static Box boxUnion(Box a, Box b) {
    Box u = { a.l < b.l ? a.l : b.l, a.t < b.t ? a.t : b.t, a.r > b.r ? a.r : b.r, a.b > b.b ? a.b : b.b };
    return u;
}

static int boxEmpty(Box b) { return b.r <= b.l || b.b <= b.t; }

/* ---------- declarations ---------- */

static void declsFree(Decls *ds) {
    for (int i = 0; i < ds->n; i++) {
        bfree(&ds->d[i].name); bfree(&ds->d[i].type); bfree(&ds->d[i].format); bfree(&ds->d[i].constant);
    }
    free(ds->d);
    ds->d = NULL; ds->n = 0;
}

static void declsCopy(Decls *to, const Decls *from) {
    declsFree(to);
    to->n = from->n;
    to->d = zalloc(sizeof(Decl) * from->n);
    for (int i = 0; i < from->n; i++) {
        to->d[i] = from->d[i];
        to->d[i].name = bdup(&from->d[i].name); to->d[i].type = bdup(&from->d[i].type);
        to->d[i].format = bdup(&from->d[i].format); to->d[i].constant = bdup(&from->d[i].constant);
    }
}

static int companyId(const Decls *ds) {
    for (int i = 0; i < ds->n; i++)
        if (ds->d[i].constant.len == 7 && !memcmp(ds->d[i].constant.data, "COMPANY", 7)) return ds->d[i].id;
    return -1;
}

static const Decl *declById(const Decls *ds, int id) {
    for (int i = 0; i < ds->n; i++) if (ds->d[i].id == id) return &ds->d[i];
    return NULL;
}

/* ---------- files ---------- */

static void wi(FILE *f, int v) { fwrite(&v, sizeof v, 1, f); }
static void wbox(FILE *f, Box b) { wi(f, b.l); wi(f, b.t); wi(f, b.r); wi(f, b.b); }
static void wb(FILE *f, const Bytes *b) { wi(f, b->len); if (b->len > 0) fwrite(b->data, 1, b->len, f); }

static int ri(FILE *f, int *ok) {
    int v = 0;
    if (*ok && fread(&v, sizeof v, 1, f) != 1) *ok = 0;
    return *ok ? v : 0;
}

static Box rbox(FILE *f, int *ok) { Box b; b.l = ri(f, ok); b.t = ri(f, ok); b.r = ri(f, ok); b.b = ri(f, ok); return b; }

static Bytes rb(FILE *f, int *ok) {
    int n = ri(f, ok);
    if (!*ok || n < 0 || n > (1 << 28)) { if (n != -1) *ok = 0; return bnull(); }
    Bytes b = bmake("", 0);
    b.data = realloc(b.data, n + 1);
    if (n && fread(b.data, 1, n, f) != (size_t) n) *ok = 0;
    b.data[n] = 0;
    b.len = n;
    return b;
}

static int rcount(FILE *f, int *ok) { int n = ri(f, ok); if (n < 0 || n > (1 << 24)) *ok = 0; return *ok ? n : 0; }

static void writeDecls(FILE *f, const Decls *ds) {
    wi(f, ds->n);
    for (int i = 0; i < ds->n; i++) {
        const Decl *d = &ds->d[i];
        wi(f, d->id); wi(f, d->required); wb(f, &d->name); wb(f, &d->type); wb(f, &d->format); wb(f, &d->constant);
    }
}

static void readDecls(FILE *f, Decls *ds, int *ok) {
    declsFree(ds);
    ds->n = rcount(f, ok);
    ds->d = zalloc(sizeof(Decl) * ds->n);
    for (int i = 0; i < ds->n; i++) {
        Decl *d = &ds->d[i];
        d->id = ri(f, ok); d->required = ri(f, ok);
        d->name = rb(f, ok); d->type = rb(f, ok); d->format = rb(f, ok); d->constant = rb(f, ok);
    }
}

static void writeDoc(FILE *f, const Doc *d) {
    wi(f, d->id); wb(f, &d->text); wb(f, &d->fileName); wb(f, &d->className);
    wi(f, d->nw);
    for (int i = 0; i < d->nw; i++) {
        wbox(f, d->w[i].box); wi(f, d->w[i].page); wi(f, d->w[i].line); wi(f, d->w[i].textOffset); wi(f, d->w[i].conf);
    }
    wi(f, d->np);
    for (int i = 0; i < d->np; i++) {
        wbox(f, d->p[i].box); wi(f, d->p[i].wordOffset); fwrite(&d->p[i].angle, sizeof(float), 1, f); wi(f, d->p[i].origin);
    }
    wi(f, d->nf);
    for (int i = 0; i < d->nf; i++) {
        wbox(f, d->f[i].box); wi(f, d->f[i].fieldId); wi(f, d->f[i].fieldOffset); wi(f, d->f[i].textOffset); wi(f, d->f[i].page);
    }
    wi(f, d->nl);
    for (int i = 0; i < d->nl; i++) { wbox(f, d->ll[i].box); wi(f, d->ll[i].fieldId); wb(f, &d->ll[i].value); }
}

static Doc *readDoc(FILE *f, int *ok) {
    Doc *d = docNew();
    d->id = ri(f, ok); d->text = rb(f, ok); d->fileName = rb(f, ok); d->className = rb(f, ok);
    d->nw = rcount(f, ok);
    d->w = zalloc(sizeof(Word) * d->nw);
    for (int i = 0; i < d->nw && *ok; i++) {
        d->w[i].box = rbox(f, ok); d->w[i].page = ri(f, ok); d->w[i].line = ri(f, ok);
        d->w[i].textOffset = ri(f, ok); d->w[i].conf = ri(f, ok);
    }
    d->np = rcount(f, ok);
    d->p = zalloc(sizeof(Page) * d->np);
    for (int i = 0; i < d->np && *ok; i++) {
        d->p[i].box = rbox(f, ok); d->p[i].wordOffset = ri(f, ok);
        if (fread(&d->p[i].angle, sizeof(float), 1, f) != 1) *ok = 0;
        d->p[i].origin = ri(f, ok);
    }
    d->nf = rcount(f, ok);
    d->f = zalloc(sizeof(Field) * d->nf);
    for (int i = 0; i < d->nf && *ok; i++) {
        d->f[i].box = rbox(f, ok); d->f[i].fieldId = ri(f, ok); d->f[i].fieldOffset = ri(f, ok);
        d->f[i].textOffset = ri(f, ok); d->f[i].page = ri(f, ok);
    }
    d->nl = rcount(f, ok);
    d->ll = zalloc(sizeof(Limited) * d->nl);
    for (int i = 0; i < d->nl && *ok; i++) { d->ll[i].box = rbox(f, ok); d->ll[i].fieldId = ri(f, ok); d->ll[i].value = rb(f, ok); }
    return d;
}

static FILE *openMagic(const char *path, const char *magic) {
    char buf[8] = { 0 };
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (f && (fread(buf, 1, 5, f) != 5 || memcmp(buf, magic, 5))) { fclose(f); f = NULL; }
    return f;
}

static char *setFile(const Set *s, const char *ext) {
    if (s->base.len <= 0) return NULL;
    char *p = malloc(s->base.len + strlen(ext) + 1);
    strcpy(p, s->base.data);
    strcat(p, ext);
    return p;
}

static void setFreeDocs(Set *s) {
    for (int i = 0; i < s->nd; i++) docFree(s->docs[i]);
    free(s->docs);
    s->docs = NULL; s->nd = 0;
}

static int setSave(Set *s) {
    char *ptb = setFile(s, ".ptb"), *cbm = setFile(s, ".cbm");
    FILE *fp = ptb ? fopen(ptb, "wb") : NULL, *fc = cbm ? fopen(cbm, "wb") : NULL;
    int ok = fp && fc;
    if (ok) {
        fwrite("CLMP1", 1, 5, fp);
        wi(fp, s->nd);
        for (int i = 0; i < s->nd; i++) writeDoc(fp, s->docs[i]);
        fwrite("CLMC1", 1, 5, fc);
        writeDecls(fc, &s->decls);
        s->dirty = 0;
    }
    if (fp) fclose(fp);
    if (fc) fclose(fc);
    logmsg("stream set %s saved: %d documents", ptb ? ptb : "?", s->nd);
    free(ptb); free(cbm);
    return ok;
}

static int setLoad(Set *s) {
    char *ptb = setFile(s, ".ptb"), *cbm = setFile(s, ".cbm");
    FILE *fp = openMagic(ptb, "CLMP1"), *fc = openMagic(cbm, "CLMC1");
    int ok = fp != NULL;
    setFreeDocs(s);
    if (ok) {
        s->nd = rcount(fp, &ok);
        s->docs = zalloc(sizeof(Doc *) * s->nd);
        for (int i = 0; i < s->nd && ok; i++) s->docs[i] = readDoc(fp, &ok);
        if (!ok) setFreeDocs(s);
    }
    if (ok && fc && s->decls.n == 0) {
        readDecls(fc, &s->decls, &ok);
    }
    if (fp) fclose(fp);
    if (fc) fclose(fc);
    free(ptb); free(cbm);
    return ok;
}

/* ---------- model ---------- */

static void modelFree(Model *m) {
    for (int i = 0; i < m->nc; i++) {
        Class *c = &m->c[i];
        bfree(&c->id);
        for (int j = 0; j < c->nw; j++) bfree(&c->words[j]);
        for (int j = 0; j < c->ns; j++) bfree(&c->s[j].value);
        free(c->words); free(c->s);
    }
    free(m->c);
    declsFree(&m->decls);
    memset(m, 0, sizeof *m);
}

static int modelRead(const char *path, Model *m) {
    FILE *f = openMagic(path, "CLMX1");
    int ok = f != NULL;
    memset(m, 0, sizeof *m);
    if (!ok) return 0;
    readDecls(f, &m->decls, &ok);
    m->nc = rcount(f, &ok);
    m->c = zalloc(sizeof(Class) * m->nc);
    for (int i = 0; i < m->nc && ok; i++) {
        Class *c = &m->c[i];
        c->id = rb(f, &ok);
        c->nw = rcount(f, &ok);
        c->words = zalloc(sizeof(Bytes) * c->nw);
        for (int j = 0; j < c->nw && ok; j++) c->words[j] = rb(f, &ok);
        c->ns = rcount(f, &ok);
        c->s = zalloc(sizeof(Sample) * c->ns);
        for (int j = 0; j < c->ns && ok; j++) {
            c->s[j].fieldId = ri(f, &ok); c->s[j].page = ri(f, &ok); c->s[j].box = rbox(f, &ok); c->s[j].value = rb(f, &ok);
        }
    }
    fclose(f);
    if (!ok) modelFree(m);
    return ok;
}

static int modelWrite(const char *path, const Model *m) {
    FILE *f = path ? fopen(path, "wb") : NULL;
    if (!f) return 0;
    fwrite("CLMX1", 1, 5, f);
    writeDecls(f, &m->decls);
    wi(f, m->nc);
    for (int i = 0; i < m->nc; i++) {
        const Class *c = &m->c[i];
        wb(f, &c->id);
        wi(f, c->nw);
        for (int j = 0; j < c->nw; j++) wb(f, &c->words[j]);
        wi(f, c->ns);
        for (int j = 0; j < c->ns; j++) {
            wi(f, c->s[j].fieldId); wi(f, c->s[j].page); wbox(f, c->s[j].box); wb(f, &c->s[j].value);
        }
    }
    fclose(f);
    return 1;
}

static int hasWord(const Class *c, const Bytes *w) {
    for (int i = 0; i < c->nw; i++) if (beq(&c->words[i], w)) return 1;
    return 0;
}

static void modelLearn(Model *m, const Doc *d) {
    int cid = companyId(&m->decls);
    Bytes classId = bmake("", 0);
    for (int i = 0; i < d->nf; i++)
        if (d->f[i].fieldId == cid) { bfree(&classId); classId = textAt(d, d->f[i].textOffset); }
    Class *c = NULL;
    for (int i = 0; i < m->nc; i++) if (beq(&m->c[i].id, &classId)) c = &m->c[i];
    if (!c) {
        m->c = realloc(m->c, sizeof(Class) * (m->nc + 1));
        c = &m->c[m->nc++];
        memset(c, 0, sizeof *c);
        c->id = bdup(&classId);
    }
    for (int i = 0; i < d->nw; i++) {
        Bytes w = normWord(d, i);
        if (w.len > 0 && !hasWord(c, &w)) {
            c->words = realloc(c->words, sizeof(Bytes) * (c->nw + 1));
            c->words[c->nw++] = w;
        } else {
            bfree(&w);
        }
    }
    for (int i = 0; i < d->nf; i++) {
        const Field *fi = &d->f[i];
        if (fi->fieldId == cid) continue;
        Bytes value = textAt(d, fi->textOffset);
        if (value.len == 0) { bfree(&value); continue; }
        Sample s = { fi->fieldId, fi->page, fi->box, value };
        for (int j = 0; j < d->nl && boxEmpty(s.box); j++)
            if (d->ll[j].fieldId == fi->fieldId) s.box = d->ll[j].box;
        if (boxEmpty(s.box)) {
            int *starts, nt, n = locate(d, value.data, value.len, &starts, &nt);
            if (n > 0) {
                s.box = d->w[starts[0]].box;
                s.page = d->w[starts[0]].page;
                for (int j = 1; j < nt; j++) s.box = boxUnion(s.box, d->w[starts[0] + j].box);
            } else {
                s.page = -1;
            }
            free(starts);
        }
        c->s = realloc(c->s, sizeof(Sample) * (c->ns + 1));
        c->s[c->ns++] = s;
    }
    logmsg("learned document %d into class '%s'", d->id, classId.data);
    bfree(&classId);
}

/* Learns docs into the model at path (merging into a model already there) and writes it back. */
static int learnInto(const char *path, const Decls *decls, Doc **docs, int nd, int *classes) {
    Model m;
    if (!modelRead(path, &m)) memset(&m, 0, sizeof m);
    if (decls->n > 0) declsCopy(&m.decls, decls);
    for (int i = 0; i < nd; i++) modelLearn(&m, docs[i]);
    int ok = modelWrite(path, &m);
    *classes = m.nc;
    modelFree(&m);
    return ok;
}

/* ---------- Java objects ---------- */

static jobject newObj(JNIEnv *e, const char *cls) {
    jclass c = (*e)->FindClass(e, cls);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
}

static jobject newWrapped(JNIEnv *e, const char *cls, void *p) {
    jobject o = (*e)->AllocObject(e, (*e)->FindClass(e, cls));
    setH(e, o, p);
    return o;
}

static jobject newBox(JNIEnv *e, const Box *b) {
    jobject o = newObj(e, PKG "BoundingBox");
    Box *p = H(e, o);
    if (p && b) *p = *b;
    return o;
}

static void listAdd(JNIEnv *e, jobject list, jobject o) {
    jclass c = (*e)->FindClass(e, "java/util/List");
    (*e)->CallBooleanMethod(e, list, (*e)->GetMethodID(e, c, "add", "(Ljava/lang/Object;)Z"), o);
    (*e)->DeleteLocalRef(e, o);
}

static int listSize(JNIEnv *e, jobject list) {
    if (!list) return 0;
    jclass c = (*e)->FindClass(e, "java/util/List");
    return (*e)->CallIntMethod(e, list, (*e)->GetMethodID(e, c, "size", "()I"));
}

static jobject listGet(JNIEnv *e, jobject list, int i) {
    jclass c = (*e)->FindClass(e, "java/util/List");
    return (*e)->CallObjectMethod(e, list, (*e)->GetMethodID(e, c, "get", "(I)Ljava/lang/Object;"), i);
}

/* Copies the structs behind the elements of a Java list into a new array. */
static void *fromList(JNIEnv *e, jobject list, size_t size, int *n) {
    *n = listSize(e, list);
    char *a = zalloc(size * *n);
    for (int i = 0; i < *n; i++) {
        jobject o = listGet(e, list, i);
        void *p = H(e, o);
        if (p) memcpy(a + i * size, p, size);
        (*e)->DeleteLocalRef(e, o);
    }
    return a;
}

static void toList(JNIEnv *e, jobject list, const char *cls, const void *a, size_t size, int n) {
    for (int i = 0; i < n; i++) {
        jobject o = newObj(e, cls);
        void *p = H(e, o);
        if (p) memcpy(p, (const char *) a + i * size, size);
        listAdd(e, list, o);
    }
}

/* ---------- Columbus ---------- */

JNIEXPORT jstring JNICALL J(Columbus, Version)(JNIEnv *e, jclass c) {
    return (*e)->NewStringUTF(e, "Columbus Extract SDK stand-in 1.0");
}

JNIEXPORT void JNICALL J(Columbus, openLoggerCpp)(JNIEnv *e, jclass c, jbyteArray path, jboolean ascii, jboolean append) {
    Bytes p = fromJ(e, path);
    pthread_mutex_lock(&logLock);
    if (logFile) fclose(logFile);
    logFile = p.len > 0 ? fopen(p.data, append ? "a" : "w") : NULL;
    pthread_mutex_unlock(&logLock);
    logmsg("Columbus stand-in log opened");
    bfree(&p);
}

/* ---------- plain data objects ---------- */

#define CTOR(cls, T) JNIEXPORT void JNICALL J(cls, cls##Cpp)(JNIEnv *e, jobject o) { setH(e, o, zalloc(sizeof(T))); }
#define FREE(cls) JNIEXPORT void JNICALL J(cls, finalizeCpp)(JNIEnv *e, jobject o) { free(H(e, o)); setH(e, o, NULL); }
#define GETBOX(cls) JNIEXPORT jobject JNICALL J(cls, getBoundingBoxCpp)(JNIEnv *e, jobject o) { return newBox(e, H(e, o)); }
#define SETBOX(cls) JNIEXPORT void JNICALL J(cls, setBoundingBoxCpp)(JNIEnv *e, jobject o, jobject b) { \
    Box *p = H(e, o), *q = H(e, b); if (p) { if (q) *p = *q; else memset(p, 0, sizeof(Box)); } }
#define PROP(cls, T, jt, f, get, set) \
    JNIEXPORT jt JNICALL J(cls, get)(JNIEnv *e, jobject o) { T *p = H(e, o); return p ? p->f : 0; } \
    JNIEXPORT void JNICALL J(cls, set)(JNIEnv *e, jobject o, jt v) { T *p = H(e, o); if (p) p->f = v; }

CTOR(BoundingBox, Box) FREE(BoundingBox)
JNIEXPORT jint JNICALL J(BoundingBox, getLeftEdge)(JNIEnv *e, jobject o) { Box *p = H(e, o); return p ? p->l : 0; }
JNIEXPORT jint JNICALL J(BoundingBox, getTopEdge)(JNIEnv *e, jobject o) { Box *p = H(e, o); return p ? p->t : 0; }
JNIEXPORT jint JNICALL J(BoundingBox, getRightEdge)(JNIEnv *e, jobject o) { Box *p = H(e, o); return p ? p->r : 0; }
JNIEXPORT jint JNICALL J(BoundingBox, getBottomEdge)(JNIEnv *e, jobject o) { Box *p = H(e, o); return p ? p->b : 0; }
JNIEXPORT void JNICALL J(BoundingBox, set)(JNIEnv *e, jobject o, jint l, jint t, jint r, jint b) {
    Box *p = H(e, o);
    if (p) { p->l = l; p->t = t; p->r = r; p->b = b; }
}

CTOR(WordInfo, Word) FREE(WordInfo) GETBOX(WordInfo) SETBOX(WordInfo)
PROP(WordInfo, Word, jint, page, getPageNumber, setPageNumber)
PROP(WordInfo, Word, jint, line, getLineNumber, setLineNumber)
PROP(WordInfo, Word, jint, textOffset, getTextOffset, setTextOffset)
PROP(WordInfo, Word, jint, conf, getConfidenceBits, setConfidenceBits)

CTOR(PageInfo, Page) FREE(PageInfo) GETBOX(PageInfo) SETBOX(PageInfo)
PROP(PageInfo, Page, jint, wordOffset, getWordOffset, setWordOffset)
PROP(PageInfo, Page, jfloat, angle, getRotationAngle, setRotationAngle)
PROP(PageInfo, Page, jint, origin, getRotationOrigin, setRotationOrigin)

CTOR(FieldInfo, Field) FREE(FieldInfo) GETBOX(FieldInfo) SETBOX(FieldInfo)
PROP(FieldInfo, Field, jint, fieldId, getFieldId, setFieldId)
PROP(FieldInfo, Field, jint, fieldOffset, getFieldOffset, setFieldOffset)
PROP(FieldInfo, Field, jint, textOffset, getTextOffset, setTextOffset)
PROP(FieldInfo, Field, jint, page, getPageNumber, setPageNumber)

/* ---------- DocumentAdapter ---------- */

JNIEXPORT void JNICALL J(DocumentAdapter, DocumentAdapterCpp)(JNIEnv *e, jobject o) { setH(e, o, docNew()); }

JNIEXPORT void JNICALL J(DocumentAdapter, DocumentAdapterCpp2)(JNIEnv *e, jobject o, jobject other) {
    Doc *s = H(e, other);
    setH(e, o, s ? docCopy(s) : docNew());
}

JNIEXPORT void JNICALL J(DocumentAdapter, finalizeCpp)(JNIEnv *e, jobject o) { docFree(H(e, o)); setH(e, o, NULL); }

#define DOCLIST(Name, T, arr, n, cls) \
    JNIEXPORT void JNICALL J(DocumentAdapter, setDocument##Name##Cpp)(JNIEnv *e, jobject o, jobject list) { \
        Doc *d = H(e, o); if (!d) return; free(d->arr); d->arr = fromList(e, list, sizeof(T), &d->n); } \
    JNIEXPORT void JNICALL J(DocumentAdapter, getDocument##Name##Cpp)(JNIEnv *e, jobject o, jobject list) { \
        Doc *d = H(e, o); if (d) toList(e, list, PKG cls, d->arr, sizeof(T), d->n); }

DOCLIST(Words, Word, w, nw, "WordInfo")
DOCLIST(Pages, Page, p, np, "PageInfo")
DOCLIST(Fields, Field, f, nf, "FieldInfo")

#define DOCBYTES(Name, f) \
    JNIEXPORT void JNICALL J(DocumentAdapter, setDocument##Name##Cpp)(JNIEnv *e, jobject o, jbyteArray a) { \
        Doc *d = H(e, o); if (d) { bfree(&d->f); d->f = fromJ(e, a); } } \
    JNIEXPORT jbyteArray JNICALL J(DocumentAdapter, getDocument##Name##Cpp)(JNIEnv *e, jobject o) { \
        Doc *d = H(e, o); return d ? toJ(e, &d->f) : NULL; }

DOCBYTES(Text, text)
DOCBYTES(FileName, fileName)

PROP(DocumentAdapter, Doc, jint, id, getDocumentId, setDocumentId)

/* ---------- FieldDeclaration ---------- */

JNIEXPORT void JNICALL J(FieldDeclaration, FieldDeclarationCpp)(JNIEnv *e, jobject o) { setH(e, o, zalloc(sizeof(Decls))); }

JNIEXPORT void JNICALL J(FieldDeclaration, finalizeCpp)(JNIEnv *e, jobject o) {
    Decls *ds = H(e, o);
    if (ds) { declsFree(ds); free(ds); }
    setH(e, o, NULL);
}

JNIEXPORT jboolean JNICALL J(FieldDeclaration, declareFieldCpp)(JNIEnv *e, jobject o, jint id, jbyteArray name,
        jbyteArray type, jbyteArray format, jbyteArray constant, jboolean required) {
    Decls *ds = H(e, o);
    if (!ds) return JNI_FALSE;
    ds->d = realloc(ds->d, sizeof(Decl) * (ds->n + 1));
    Decl d = { id, required, fromJ(e, name), fromJ(e, type), fromJ(e, format), fromJ(e, constant) };
    ds->d[ds->n++] = d;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL J(FieldDeclaration, getCompanyFieldId)(JNIEnv *e, jobject o) {
    Decls *ds = H(e, o);
    return ds ? companyId(ds) : -1;
}

/* ---------- ExtractedData and DataCell ---------- */

static void xdataFree(XData *x) {
    if (!x) return;
    for (int i = 0; i < x->n; i++) bfree(&x->cells[i].content);
    free(x->cells);
    bfree(&x->ident);
    free(x);
}

JNIEXPORT void JNICALL J(ExtractedData, finalizeCpp)(JNIEnv *e, jobject o) { xdataFree(H(e, o)); setH(e, o, NULL); }
JNIEXPORT jint JNICALL J(ExtractedData, getFieldId)(JNIEnv *e, jobject o) { XData *x = H(e, o); return x ? x->fieldId : 0; }
JNIEXPORT jfloat JNICALL J(ExtractedData, getConfidence)(JNIEnv *e, jobject o) { XData *x = H(e, o); return x ? x->conf : 0; }
JNIEXPORT jint JNICALL J(ExtractedData, getCount)(JNIEnv *e, jobject o) { XData *x = H(e, o); return x ? x->n : 0; }
JNIEXPORT jbyteArray JNICALL J(ExtractedData, getIdentifierCpp)(JNIEnv *e, jobject o) { XData *x = H(e, o); return x ? toJ(e, &x->ident) : NULL; }
JNIEXPORT jint JNICALL J(ExtractedData, getPage)(JNIEnv *e, jobject o, jint i) {
    XData *x = H(e, o);
    return x && i >= 0 && i < x->n ? x->cells[i].page : -1;
}
GETBOX(ExtractedData) SETBOX(ExtractedData)

JNIEXPORT jobject JNICALL J(ExtractedData, getDataCpp)(JNIEnv *e, jobject o, jint i) {
    XData *x = H(e, o);
    Cell *c = zalloc(sizeof(Cell));
    c->content = bnull();
    if (x && i >= 0 && i < x->n) { *c = x->cells[i]; c->content = bdup(&x->cells[i].content); }
    return newWrapped(e, PKG "DataCell", c);
}

JNIEXPORT void JNICALL J(DataCell, finalizeCpp)(JNIEnv *e, jobject o) {
    Cell *c = H(e, o);
    if (c) { bfree(&c->content); free(c); }
    setH(e, o, NULL);
}
JNIEXPORT jbyteArray JNICALL J(DataCell, getContentCpp)(JNIEnv *e, jobject o) { Cell *c = H(e, o); return c ? toJ(e, &c->content) : NULL; }
JNIEXPORT jfloat JNICALL J(DataCell, getConfidence)(JNIEnv *e, jobject o) { Cell *c = H(e, o); return c ? c->conf : 0; }
JNIEXPORT jint JNICALL J(DataCell, getWordIndex)(JNIEnv *e, jobject o) { Cell *c = H(e, o); return c ? c->wordIndex : 0; }
GETBOX(DataCell) SETBOX(DataCell)

/* ---------- extraction ---------- */

typedef struct { int idx; float score; } Score;

static int byScore(const void *a, const void *b) {
    float d = ((const Score *) b)->score - ((const Score *) a)->score;
    return d > 0 ? 1 : d < 0 ? -1 : 0;
}

static jobject newXData(JNIEnv *e, const Model *m, int fieldId, float conf, int n) {
    XData *x = zalloc(sizeof(XData));
    const Decl *d = declById(&m->decls, fieldId);
    x->fieldId = fieldId;
    x->conf = conf;
    x->ident = d ? bdup(&d->name) : bnull();
    x->n = n;
    x->cells = zalloc(sizeof(Cell) * n);
    return newWrapped(e, PKG "ExtractedData", x);
}

/* One cell from the n words listed in idx: their text joined by blanks, their box and page. */
static void fillCell(JNIEnv *e, jobject xd, const Doc *d, const int *idx, int n, float conf) {
    XData *x = H(e, xd);
    Cell *c = &x->cells[0];
    c->content = bmake("", 0);
    for (int i = 0; i < n; i++) {
        const Word *w = &d->w[idx[i]];
        Bytes t = textAt(d, w->textOffset);
        c->content.data = realloc(c->content.data, c->content.len + t.len + 2);
        if (i) c->content.data[c->content.len++] = ' ';
        memcpy(c->content.data + c->content.len, t.data, t.len);
        c->content.len += t.len;
        c->content.data[c->content.len] = 0;
        bfree(&t);
        c->box = i ? boxUnion(c->box, w->box) : w->box;
    }
    c->wordIndex = idx[0];
    c->page = d->w[idx[0]].page;
    c->conf = conf;
    x->box = c->box;
}

static int overlaps(const Box *w, const Box *b) {
    int l = w->l > b->l ? w->l : b->l, r = w->r < b->r ? w->r : b->r;
    int t = w->t > b->t ? w->t : b->t, bo = w->b < b->b ? w->b : b->b;
    long inter = (r > l && bo > t) ? (long) (r - l) * (bo - t) : 0;
    long area = (long) (w->r - w->l) * (w->b - w->t);
    return inter > 0 && 2 * inter >= area;
}

static void extractWith(JNIEnv *e, const Model *m, const Doc *d, jobject out) {
    if (!m || m->nc == 0) return;
    int cid = companyId(&m->decls), unique = 0;
    Score *sc = zalloc(sizeof(Score) * m->nc);
    Bytes *seen = zalloc(sizeof(Bytes) * (d->nw + 1));
    for (int i = 0; i < m->nc; i++) sc[i].idx = i;
    for (int i = 0; i < d->nw; i++) {
        Bytes w = normWord(d, i);
        int dupw = w.len == 0;
        for (int j = 0; j < unique && !dupw; j++) dupw = beq(&seen[j], &w);
        if (dupw) { bfree(&w); continue; }
        seen[unique++] = w;
        for (int c = 0; c < m->nc; c++) if (hasWord(&m->c[c], &w)) sc[c].score += 1;
    }
    for (int c = 0; c < m->nc; c++) sc[c].score = unique ? sc[c].score / unique : 0;
    qsort(sc, m->nc, sizeof(Score), byScore);
    float top = sc[0].score;
    if (cid >= 0) {
        int n = 0;
        while (n < m->nc && sc[n].score > 0) n++;
        jobject xd = newXData(e, m, cid, top, n);
        XData *x = H(e, xd);
        for (int i = 0; i < n; i++) {
            x->cells[i].content = bdup(&m->c[sc[i].idx].id);
            x->cells[i].conf = sc[i].score;
            x->cells[i].page = -1;
        }
        listAdd(e, out, xd);
    }
    const Class *c = &m->c[sc[0].idx];
    int *done = zalloc(sizeof(int) * (c->ns + 1)), *idx = zalloc(sizeof(int) * (d->nw + 1));
    for (int s = c->ns - 1; s >= 0 && top > 0; s--) {
        int fid = c->s[s].fieldId, found = 0, dupf = 0;
        for (int k = 0; k < c->ns; k++) dupf |= done[k] == fid + 1;
        if (dupf) continue;
        done[s] = fid + 1;
        /* the newest sample of this field whose place holds words, else a learned value among the words */
        for (int k = s; k >= 0 && !found; k--) {
            if (c->s[k].fieldId != fid || c->s[k].page < 0) continue;
            for (int i = 0; i < d->nw; i++)
                if (d->w[i].page == c->s[k].page && overlaps(&d->w[i].box, &c->s[k].box)) idx[found++] = i;
        }
        for (int k = s; k >= 0 && !found; k--) {
            if (c->s[k].fieldId != fid) continue;
            int *starts, nt, n = locate(d, c->s[k].value.data, c->s[k].value.len, &starts, &nt);
            if (n > 0) for (found = 0; found < nt; found++) idx[found] = starts[0] + found;
            free(starts);
        }
        if (found) {
            jobject xd = newXData(e, m, fid, top, 1);
            fillCell(e, xd, d, idx, found, top);
            listAdd(e, out, xd);
        }
    }
    for (int i = 0; i < unique; i++) bfree(&seen[i]);
    free(seen); free(sc); free(done); free(idx);
}

static void extractFromPath(JNIEnv *e, const char *path, const Doc *d, jobject out) {
    Model m;
    if (!d || !modelRead(path, &m)) return;
    extractWith(e, &m, d, out);
    modelFree(&m);
}

/* ---------- FieldExtractor ---------- */

static void exDisconnect(Extractor *x) {
    for (int i = 0; i < x->nd; i++) docFree(x->docs[i]);
    free(x->docs);
    x->docs = NULL; x->nd = 0; x->connected = 0;
    declsFree(&x->setDecls);
    bfree(&x->base);
    free(x->xtr);
    x->xtr = NULL;
}

/* the connected set's current documents are read from its files (.ptb) */
static void exReload(Extractor *x) {
    Set s = { x->base };
    if (!setLoad(&s)) return;
    for (int i = 0; i < x->nd; i++) docFree(x->docs[i]);
    free(x->docs);
    x->docs = s.docs; x->nd = s.nd;
    declsFree(&s.decls);
}

static void setLast(Extractor *x, const char *path) {
    if (x->lastModel != path) { free(x->lastModel); x->lastModel = strcopy(path); }
}

static const char *streamPath(JNIEnv *e, jobject stream) {
    Stream *s = H(e, stream);
    return s ? s->path : NULL;
}

JNIEXPORT void JNICALL J(FieldExtractor, FieldExtractorCpp)(JNIEnv *e, jobject o) { setH(e, o, zalloc(sizeof(Extractor))); }

JNIEXPORT void JNICALL J(FieldExtractor, finalizeCpp)(JNIEnv *e, jobject o) {
    Extractor *x = H(e, o);
    if (x) { exDisconnect(x); declsFree(&x->decls); free(x->lastModel); free(x); }
    setH(e, o, NULL);
}

JNIEXPORT jboolean JNICALL J(FieldExtractor, initialize)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL J(FieldExtractor, finalizeExtractor)(JNIEnv *e, jobject o) { return JNI_TRUE; }
PROP(FieldExtractor, Extractor, jboolean, positional, getUsePositionalInformationForClassification, setUsePositionalInformationForClassification)
PROP(FieldExtractor, Extractor, jboolean, utf8, getUseUTF8Cpp, setUseUTF8Cpp)

JNIEXPORT jboolean JNICALL J(FieldExtractor, declareFields)(JNIEnv *e, jobject o, jobject decl, jboolean checkIds) {
    Extractor *x = H(e, o);
    Decls *ds = H(e, decl);
    if (!x || !ds) return JNI_FALSE;
    declsCopy(&x->decls, ds);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL J(FieldExtractor, connect)(JNIEnv *e, jobject o, jobject set) {
    Extractor *x = H(e, o);
    Set *s = H(e, set);
    if (!x) return JNI_FALSE;
    exDisconnect(x);
    if (!s || !s->isOpen) return JNI_FALSE;
    x->nd = s->nd;
    x->docs = zalloc(sizeof(Doc *) * s->nd);
    for (int i = 0; i < s->nd; i++) x->docs[i] = docCopy(s->docs[i]);
    declsCopy(&x->setDecls, &s->decls);
    x->xtr = strcopy(s->xtr);
    x->base = bdup(&s->base);
    x->connected = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL J(FieldExtractor, disconnect)(JNIEnv *e, jobject o, jboolean keep) {
    Extractor *x = H(e, o);
    if (x) exDisconnect(x);
}

JNIEXPORT jint JNICALL J(FieldExtractor, learn)(JNIEnv *e, jobject o, jboolean extractOnly) {
    Extractor *x = H(e, o);
    int classes = 0;
    if (!x || !x->connected || !x->xtr) return 0;
    if (!learnInto(x->xtr, x->decls.n ? &x->decls : &x->setDecls, x->docs, x->nd, &classes)) return 0;
    setLast(x, x->xtr);
    logmsg("learned %d documents from a stream set: %d classes", x->nd, classes);
    return classes;
}

JNIEXPORT jint JNICALL J(FieldExtractor, learnDocuments)(JNIEnv *e, jobject o, jobject list, jobject stream, jboolean extractOnly) {
    Extractor *x = H(e, o);
    const char *path = streamPath(e, stream);
    int n = listSize(e, list), classes = 0;
    if (!x || !path) return 0;
    Doc **docs = zalloc(sizeof(Doc *) * n);
    for (int i = 0; i < n; i++) {
        jobject d = listGet(e, list, i);
        docs[i] = H(e, d);
        (*e)->DeleteLocalRef(e, d);
    }
    int learned = 0;
    for (int i = 0; i < n; i++) if (docs[i]) docs[learned++] = docs[i];
    int ok = learnInto(path, &x->decls, docs, learned, &classes);
    free(docs);
    if (!ok) return 0;
    setLast(x, path);
    return learned;
}

JNIEXPORT jint JNICALL J(FieldExtractor, prepareDocumentForLimitedLearningCpp)(JNIEnv *e, jobject o, jobject doc,
        jint flag, jbyteArray value, jobject rect) {
    Doc *d = H(e, doc);
    Box *b = H(e, rect);
    if (!d) return -1;
    d->ll = realloc(d->ll, sizeof(Limited) * (d->nl + 1));
    Limited l = { { 0, 0, 0, 0 }, flag, fromJ(e, value) };
    if (b) l.box = *b;
    d->ll[d->nl++] = l;
    return 0;
}

JNIEXPORT void JNICALL J(FieldExtractor, extractDocument)(JNIEnv *e, jobject o, jobject doc, jobject stream,
        jboolean replace, jobject out) {
    Extractor *x = H(e, o);
    const char *path = streamPath(e, stream);
    if (!x) return;
    extractFromPath(e, path, H(e, doc), out);
    if (path) setLast(x, path);
}

JNIEXPORT void JNICALL J(FieldExtractor, extractFromStream)(JNIEnv *e, jobject o, jint docno, jboolean replace, jobject out) {
    Extractor *x = H(e, o);
    if (x && x->connected) exReload(x);
    if (!x || !x->connected || docno < 0 || docno >= x->nd) return;
    Model m;
    if (modelRead(x->xtr, &m) || modelRead(x->lastModel, &m)) {
        extractWith(e, &m, x->docs[docno], out);
        modelFree(&m);
    }
}

static void addRuns(JNIEnv *e, const Doc *d, const Bytes *value, jobject result) {
    int *starts, nt, n = locate(d, value->data, value->len, &starts, &nt);
    for (int i = 0; i < n; i++) {
        jintArray a = (*e)->NewIntArray(e, nt);
        jint *run = malloc(sizeof(jint) * nt);
        for (int j = 0; j < nt; j++) run[j] = starts[i] + j;
        (*e)->SetIntArrayRegion(e, a, 0, nt, run);
        free(run);
        listAdd(e, result, a);
    }
    free(starts);
}

JNIEXPORT void JNICALL J(FieldExtractor, locateTargetCpp)(JNIEnv *e, jobject o, jobject doc, jbyteArray value,
        jbyteArray type, jobject result) {
    Doc *d = H(e, doc);
    Bytes v = fromJ(e, value);
    if (d && v.len > 0) addRuns(e, d, &v, result);
    bfree(&v);
}

JNIEXPORT void JNICALL J(FieldExtractor, locateTargetsCpp)(JNIEnv *e, jobject o, jobject target, jobjectArray reqs, jobject out) {
    Doc *d = H(e, target);
    if (!d) return;
    setH(e, out, docCopy(d));
    jclass rc = (*e)->FindClass(e, PKG "LocateTargetRequest");
    jfieldID fv = (*e)->GetFieldID(e, rc, "fieldValue", "[B"), fr = (*e)->GetFieldID(e, rc, "result", "Ljava/util/List;");
    int n = reqs ? (*e)->GetArrayLength(e, reqs) : 0;
    for (int i = 0; i < n; i++) {
        jobject r = (*e)->GetObjectArrayElement(e, reqs, i);
        if (!r) continue;
        Bytes v = fromJ(e, (*e)->GetObjectField(e, r, fv));
        jobject list = (*e)->GetObjectField(e, r, fr);
        if (list && v.len > 0) addRuns(e, d, &v, list);
        bfree(&v);
        (*e)->DeleteLocalRef(e, r);
    }
}

/* ---------- BatchStreamSet ---------- */

JNIEXPORT void JNICALL J(BatchStreamSet, BatchStreamSetCpp)(JNIEnv *e, jobject o) {
    Set *s = zalloc(sizeof(Set));
    s->base = bnull();
    setH(e, o, s);
}

JNIEXPORT void JNICALL J(BatchStreamSet, finalizeCpp)(JNIEnv *e, jobject o) {
    Set *s = H(e, o);
    if (s) {
        if (s->isOpen && s->dirty) setSave(s);
        setFreeDocs(s); declsFree(&s->decls); bfree(&s->base); free(s->xtr); free(s);
    }
    setH(e, o, NULL);
}

JNIEXPORT jbyteArray JNICALL J(BatchStreamSet, getBaseNameCpp)(JNIEnv *e, jobject o) { Set *s = H(e, o); return s ? toJ(e, &s->base) : NULL; }
JNIEXPORT void JNICALL J(BatchStreamSet, setBaseNameCpp)(JNIEnv *e, jobject o, jbyteArray a) {
    Set *s = H(e, o);
    if (s) { bfree(&s->base); s->base = fromJ(e, a); }
}

JNIEXPORT jboolean JNICALL J(BatchStreamSet, create)(JNIEnv *e, jobject o) {
    Set *s = H(e, o);
    if (!s) return JNI_FALSE;
    setFreeDocs(s);
    s->isOpen = setSave(s);
    return s->isOpen ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL J(BatchStreamSet, open)(JNIEnv *e, jobject o, jboolean writable) {
    Set *s = H(e, o);
    if (!s) return JNI_FALSE;
    s->isOpen = setLoad(s);
    s->dirty = 0;
    return s->isOpen ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL J(BatchStreamSet, close)(JNIEnv *e, jobject o) {
    Set *s = H(e, o);
    if (!s) return;
    if (s->isOpen && s->dirty) setSave(s);
    s->isOpen = 0;
}

JNIEXPORT jboolean JNICALL J(BatchStreamSet, addDocument)(JNIEnv *e, jobject o, jobject doc) {
    Set *s = H(e, o);
    Doc *d = H(e, doc);
    if (!s || !d) return JNI_FALSE;
    s->docs = realloc(s->docs, sizeof(Doc *) * (s->nd + 1));
    s->docs[s->nd++] = docCopy(d);
    s->dirty = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL J(BatchStreamSet, declareFieldsCpp)(JNIEnv *e, jobject o, jobject decl) {
    Set *s = H(e, o);
    Decls *ds = H(e, decl);
    if (!s || !ds) return;
    declsCopy(&s->decls, ds);
    s->dirty |= s->isOpen;
}

JNIEXPORT void JNICALL J(BatchStreamSet, setStreamXTR)(JNIEnv *e, jobject o, jobject stream) {
    Set *s = H(e, o);
    if (!s) return;
    free(s->xtr);
    s->xtr = strcopy(streamPath(e, stream));
}

JNIEXPORT jint JNICALL J(BatchStreamSet, getTermDocumentNumber)(JNIEnv *e, jobject o) { Set *s = H(e, o); return s ? s->nd : 0; }
JNIEXPORT jint JNICALL J(BatchStreamSet, getCurrentDocument)(JNIEnv *e, jobject o) { Set *s = H(e, o); return s ? s->cur : 0; }
JNIEXPORT jint JNICALL J(BatchStreamSet, setCurrentDocument)(JNIEnv *e, jobject o, jint i) {
    Set *s = H(e, o);
    if (!s || i < 0 || i >= s->nd) return -1;
    s->cur = i;
    return i;
}

/* ---------- StdFileInputOutputStream: a file named by its path, created on open only with truncate ---------- */

#define STREAM(cls) Java_com_velrelin_capture_columbus_stdstream_StdFileInputOutputStream_##cls

JNIEXPORT void JNICALL STREAM(StdFileInputOutputStreamCpp)(JNIEnv *e, jobject o, jbyteArray name, jboolean truncate) {
    Bytes n = fromJ(e, name);
    Stream *s = zalloc(sizeof(Stream));
    s->path = n.len > 0 ? strdup(n.data) : NULL;
    if (truncate && s->path) {
        FILE *f = fopen(s->path, "wb");
        if (f) fclose(f);
    }
    bfree(&n);
    setH(e, o, s);
}

JNIEXPORT void JNICALL STREAM(closeCpp)(JNIEnv *e, jobject o) { }

JNIEXPORT void JNICALL STREAM(finalizeCpp)(JNIEnv *e, jobject o) {
    Stream *s = H(e, o);
    if (s) { free(s->path); free(s); }
    setH(e, o, NULL);
}
