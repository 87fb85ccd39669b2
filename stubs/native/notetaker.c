/*
 * Stand-in for the NoteTaker application's native code, which cannot be had:
 * each native method of the API hands its call on to the static method of the
 * same name in the Java stand-in, notetaker.NoteTaker, the wrapper or the
 * applet first, and has no logic of its own.
 */
#include <jni.h>

#define WRAPPER "(Lcom/evlavio/notetaker/NTObject;"
#define STRING "Ljava/lang/String;"

/* The native method NAME of class CLS (after com.evlavio), taking PARAMS and
 * returning TYPE, calls NoteTaker.NAME of signature SIG with the rest. */
#define HAND_ON(TYPE, KIND, CLS, NAME, PARAMS, SIG, ...) \
    JNIEXPORT TYPE JNICALL Java_com_evlavio_##CLS##_##NAME PARAMS { \
        jclass host = (*env)->FindClass(env, "notetaker/NoteTaker"); \
        return (*env)->CallStatic##KIND##Method(env, host, \
            (*env)->GetStaticMethodID(env, host, #NAME, SIG), __VA_ARGS__); \
    }

/* A native method of a wrapper that takes nothing and answers RET. */
#define GET(TYPE, KIND, CLS, NAME, RET) \
    HAND_ON(TYPE, KIND, notetaker_##CLS, NAME, (JNIEnv *env, jobject self), \
            WRAPPER ")" RET, self)

/* A native method of a wrapper that takes one VALUE of signature ARG. */
#define SET(RETTYPE, KIND, CLS, NAME, TYPE, ARG, RET) \
    HAND_ON(RETTYPE, KIND, notetaker_##CLS, NAME, \
            (JNIEnv *env, jobject self, TYPE value), \
            WRAPPER ARG ")" RET, self, value)

/* A static native method that asks about an applet. */
#define ABOUT(TYPE, KIND, CLS, NAME, RET) \
    HAND_ON(TYPE, KIND, notetaker_##CLS, NAME, \
            (JNIEnv *env, jclass cls, jobject applet), \
            "(Ljava/applet/Applet;)" RET, applet)

ABOUT(void, Void, NTNotebook, appletHasFocus, "V")
GET(jint, Int, NTNotebook, getSectionCount, "I")
GET(jlongArray, Object, NTNotebook, getSectionIdents, "[J")
GET(jstring, Object, NTNotebook, getText, STRING)
GET(jobject, Object, NTNotebook, getEntryFont, "Ljava/awt/Font;")
GET(jboolean, Boolean, NTNotebook, isEditable, "Z")
GET(jstring, Object, NTNotebook, getAppletDataPath, STRING)

HAND_ON(void, Void, notetaker_NTObject, setPropertyChangeEventsEnabled,
        (JNIEnv *env, jobject self, jstring name, jboolean enabled),
        WRAPPER STRING "Z)V", self, name, enabled)

GET(jlong, Long, NTPage, getSectionIdent, "J")
GET(jlongArray, Object, NTPage, getEntryIdents, "[J")
SET(jlong, Long, NTPage, createEntry, jlong, "J", "J")
SET(void, Void, NTPage, deleteEntry, jlong, "J", "V")
SET(void, Void, NTPage, deleteEntries, jlongArray, "[J", "V")
GET(jobject, Object, NTPage, getBackground, "Ljava/awt/Color;")
GET(void, Void, NTPage, setPageEdited, "V")
GET(void, Void, NTPage, show, "V")
GET(jint, Int, NTPage, getEntryCount, "I")
GET(jstring, Object, NTPage, getText, STRING)
GET(jint, Int, NTPage, getPageNumber, "I")

GET(jlongArray, Object, NTSection, getPageIdents, "[J")
GET(jint, Int, NTSection, getPageCount, "I")

GET(jint, Int, NTEntry, getChildCount, "I")
GET(jstring, Object, NTEntry, getText, STRING)
SET(void, Void, NTEntry, setText, jstring, STRING, "V")
SET(void, Void, NTEntry, setURL, jobject, "Ljava/net/URL;", "V")
SET(void, Void, NTEntry, setHTML, jstring, STRING, "V")
GET(jstring, Object, NTEntry, getCategory, STRING)
SET(void, Void, NTEntry, setCategory, jstring, STRING, "V")
GET(jboolean, Boolean, NTEntry, isSelected, "Z")
SET(void, Void, NTEntry, setSelected, jboolean, "Z", "V")
SET(void, Void, NTEntry, setBold, jboolean, "Z", "V")
SET(void, Void, NTEntry, setTabInterval, jfloat, "F", "V")
SET(void, Void, NTEntry, setTabIntervals, jfloatArray, "[F", "V")
GET(void, Void, NTEntry, show, "V")
GET(jlongArray, Object, NTEntry, getChildIdents, "[J")
GET(jlong, Long, NTEntry, getParentIdent, "J")
ABOUT(jlong, Long, NTEntry, getAppletEntryIdent, "J")
ABOUT(jlong, Long, NTEntry, getAppletPageIdent, "J")

HAND_ON(void, Void, applet_NTAppletFinder, appletAdded,
        (JNIEnv *env, jobject self, jobject applet, jstring notebookPath,
         jint pageId, jint entryId),
        "(Ljava/lang/Object;Ljava/applet/Applet;" STRING "II)V",
        self, applet, notebookPath, pageId, entryId)
