#version 430 core
// Linear view depth of the nearest back face inside the keep box and outside the skip box.
in vec3 vLocalPos;
in vec3 vViewPos;
uniform vec3 uKeepMin;
uniform vec3 uKeepMax;
uniform vec3 uSkipMin;
uniform vec3 uSkipMax;
layout(location = 0) out vec4 oDepth;

bool inBox(vec3 p, vec3 lo, vec3 hi) {
    return all(greaterThanEqual(p, lo)) && all(lessThanEqual(p, hi));
}

void main() {
    bool keepAll = any(greaterThan(uKeepMin, uKeepMax));
    if ((!keepAll && !inBox(vLocalPos, uKeepMin, uKeepMax)) || inBox(vLocalPos, uSkipMin, uSkipMax)) discard;
    oDepth = vec4(max(-vViewPos.z, 1e-4));
}
