// Stand-in for libRtTracker, the native face tracker behind com.cydelor.rttracker.RtFaceTracker.
// Faces are found in the frame's Y plane with OpenCV's frontal-face Haar cascade (Debian opencv-data);
// the face count and the Rect[] bounds are filled in the frame's coordinates, largest face first.
// The 106-point landmarks, pose, 3D marks, 66-point marks, translation and expression outputs need a
// landmark model that no package serves: they are a plain stand-in and stay zeros.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

#include <algorithm>
#include <cstdio>
#include <vector>

#ifndef CASCADE
#define CASCADE "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
#endif

namespace {

struct Tracker {
    cv::CascadeClassifier cascade;
    int maxFace;
    int minFace;
};

// A box found in the image turned clockwise by rotation, mapped back into the w x h frame.
cv::Rect toFrame(const cv::Rect& r, int rotation, int w, int h) {
    switch (rotation) {
        case 90: return cv::Rect(r.y, h - r.x - r.width, r.height, r.width);
        case 180: return cv::Rect(w - r.x - r.width, h - r.y - r.height, r.width, r.height);
        case 270: return cv::Rect(w - r.y - r.height, r.x, r.height, r.width);
        default: return r;
    }
}

const char* kRectFields[] = {"left", "top", "right", "bottom"};

cv::Rect getRect(JNIEnv* env, jobject rect) {
    jclass cls = env->GetObjectClass(rect);
    int v[4];
    for (int i = 0; i < 4; i++) v[i] = env->GetIntField(rect, env->GetFieldID(cls, kRectFields[i], "I"));
    env->DeleteLocalRef(cls);
    return cv::Rect(cv::Point(v[0], v[1]), cv::Point(v[2], v[3]));
}

void setRect(JNIEnv* env, jobject rect, const cv::Rect& r) {
    jclass cls = env->GetObjectClass(rect);
    int v[4] = {r.x, r.y, r.x + r.width, r.y + r.height};
    for (int i = 0; i < 4; i++) env->SetIntField(rect, env->GetFieldID(cls, kRectFields[i], "I"), v[i]);
    env->DeleteLocalRef(cls);
}

// The model outputs: every row set to zeros.
void zeroRows(JNIEnv* env, jobjectArray rows) {
    if (rows == nullptr) return;
    for (jsize i = 0; i < env->GetArrayLength(rows); i++) {
        auto row = static_cast<jfloatArray>(env->GetObjectArrayElement(rows, i));
        if (row == nullptr) continue;
        std::vector<jfloat> zeros(env->GetArrayLength(row));
        env->SetFloatArrayRegion(row, 0, static_cast<jsize>(zeros.size()), zeros.data());
        env->DeleteLocalRef(row);
    }
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_cydelor_rttracker_RtFaceTracker_init(JNIEnv*, jobject, jobject, jboolean, jint maxFace,
        jint minFaceSize, jint, jboolean, jint, jboolean) {
    auto* t = new Tracker();
    if (!t->cascade.load(CASCADE)) {
        fprintf(stderr, "RtTracker stand-in: cannot load %s\n", CASCADE);
        delete t;
        return 0;
    }
    t->maxFace = maxFace;
    t->minFace = minFaceSize;
    return reinterpret_cast<jlong>(t);
}

JNIEXPORT void JNICALL Java_com_cydelor_rttracker_RtFaceTracker_unInit(JNIEnv*, jobject, jlong handle) {
    delete reinterpret_cast<Tracker*>(handle);
}

// Every frame is detected on its own, so there is no tracking state to reset, steady or switch.
JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_RtFaceTracker_reset(JNIEnv*, jobject, jlong) { return 0; }

JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_RtFaceTracker_setStability(JNIEnv*, jobject, jlong, jlong) { return 0; }

JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_RtFaceTracker_setTrackMode(JNIEnv*, jobject, jlong, jboolean) { return 0; }

// dataType 1 NV21, 2 BGR, 3 GRAY; rotation turns the frame clockwise to upright before detecting.
// With usysFaceDetect the caller's non-empty rects are the faces. Returns the face count, -1 for a short frame.
JNIEXPORT jint JNICALL Java_com_cydelor_rttracker_RtFaceTracker_track(JNIEnv* env, jobject, jlong handle,
        jbyteArray data, jint width, jint height, jint dataType, jint rotation, jobjectArray rects, jint rectNum,
        jobjectArray shapeV, jobjectArray shapeH, jobjectArray poseV, jobjectArray poseH, jobjectArray expV,
        jboolean usysFaceDetect, jobjectArray eyeIris) {
    auto* t = reinterpret_cast<Tracker*>(handle);
    jsize slots = rects == nullptr ? 0 : env->GetArrayLength(rects);
    std::vector<cv::Rect> faces;
    if (usysFaceDetect) {
        for (jint i = 0; i < std::min<jint>(rectNum, slots); i++) {
            jobject rect = env->GetObjectArrayElement(rects, i);
            cv::Rect r = getRect(env, rect);
            if (r.width > 0 && r.height > 0) faces.push_back(r);
            env->DeleteLocalRef(rect);
        }
    } else {
        int channels = dataType == 2 ? 3 : 1;
        if (data == nullptr || env->GetArrayLength(data) < width * height * channels) return -1;
        jbyte* bytes = env->GetByteArrayElements(data, nullptr);
        cv::Mat gray;
        if (channels == 3) {
            cv::cvtColor(cv::Mat(height, width, CV_8UC3, bytes), gray, cv::COLOR_BGR2GRAY);
        } else {
            cv::Mat(height, width, CV_8UC1, bytes).copyTo(gray);  // NV21 starts with its Y plane
        }
        env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
        if (rotation == 90) cv::rotate(gray, gray, cv::ROTATE_90_CLOCKWISE);
        if (rotation == 180) cv::rotate(gray, gray, cv::ROTATE_180);
        if (rotation == 270) cv::rotate(gray, gray, cv::ROTATE_90_COUNTERCLOCKWISE);
        cv::equalizeHist(gray, gray);
        std::vector<cv::Rect> found;
        t->cascade.detectMultiScale(gray, found, 1.1, 5, 0, cv::Size(t->minFace, t->minFace));
        std::sort(found.begin(), found.end(), [](const cv::Rect& a, const cv::Rect& b) { return a.area() > b.area(); });
        for (const cv::Rect& r : found) faces.push_back(toFrame(r, rotation, width, height));
    }
    int count = std::min<int>({static_cast<int>(faces.size()), t->maxFace, slots});
    for (jsize i = 0; i < slots; i++) {
        jobject rect = env->GetObjectArrayElement(rects, i);
        setRect(env, rect, i < count ? faces[i] : cv::Rect());
        env->DeleteLocalRef(rect);
    }
    for (jobjectArray rows : {shapeV, shapeH, poseV, poseH, expV, eyeIris}) zeroRows(env, rows);
    return count;
}

}  // extern "C"
