#version 430 core
// Front surface: view normal in xyz, linear view depth in w (0 = none); occluded by the world.
in vec3 vLocalPos;
in vec3 vViewPos;
in vec3 vViewNormal;
layout(binding = 19) uniform sampler2D uMainDepth;
uniform vec3 uKeepMin;
uniform vec3 uKeepMax;
uniform vec3 uSkipMin;
uniform vec3 uSkipMax;
layout(location = 0) out vec4 oSurface;

bool inBox(vec3 p, vec3 lo, vec3 hi) {
    return all(greaterThanEqual(p, lo)) && all(lessThanEqual(p, hi));
}

void main() {
    bool keepAll = any(greaterThan(uKeepMin, uKeepMax));
    if ((!keepAll && !inBox(vLocalPos, uKeepMin, uKeepMax)) || inBox(vLocalPos, uSkipMin, uSkipMax)) discard;
    if (gl_FragCoord.z < texelFetch(uMainDepth, ivec2(gl_FragCoord.xy), 0).r) discard;
    vec3 n = normalize(vViewNormal);
    oSurface = vec4(dot(n, vViewPos) > 0.0 ? -n : n, max(-vViewPos.z, 1e-4));
}
