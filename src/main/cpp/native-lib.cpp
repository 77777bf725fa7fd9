#include <jni.h>

#include <string>
#include <vector>

#include "node.h"

// Runs Node.js with the given command line (executable name first) and returns its exit code.
extern "C" JNIEXPORT jobject JNICALL
Java_it_dortalin_nasosanwar_MainActivity_startNodeWithArguments(JNIEnv *env, jobject, jobjectArray arguments) {
    jsize argc = env->GetArrayLength(arguments);
    std::vector<std::string> testi;
    size_t dimensione = 0;
    for (jsize i = 0; i < argc; i++) {
        jstring argomento = (jstring) env->GetObjectArrayElement(arguments, i);
        const char *testo = env->GetStringUTFChars(argomento, nullptr);
        testi.emplace_back(testo);
        dimensione += testi.back().size() + 1;
        env->ReleaseStringUTFChars(argomento, testo);
        env->DeleteLocalRef(argomento);
    }
    // Node wants the argument strings in one contiguous block.
    std::vector<char> blocco(dimensione);
    std::vector<char *> argv;
    char *posizione = blocco.data();
    for (const std::string &testo : testi) {
        testo.copy(posizione, testo.size());
        posizione[testo.size()] = '\0';
        argv.push_back(posizione);
        posizione += testo.size() + 1;
    }
    argv.push_back(nullptr);
    int codice = node::Start(argc, argv.data());
    jclass integer = env->FindClass("java/lang/Integer");
    jmethodID valueOf = env->GetStaticMethodID(integer, "valueOf", "(I)Ljava/lang/Integer;");
    return env->CallStaticObjectMethod(integer, valueOf, codice);
}
