#version 430 core
// Lava surface (LavaRenderer): opaque, self-lit orange, clipped per shell to its keep box minus its skip box.
in vec3 vLocalPos;
in vec3 vViewPos;
in vec3 vViewNormal;

uniform mat3 uInvViewRot;
uniform vec3 uSunDirView;
uniform float uDaylight;
uniform float uTime;
uniform vec3 uKeepMin;
uniform vec3 uKeepMax;
uniform vec3 uSkipMin;
uniform vec3 uSkipMax;

layout(location = 0) out vec4 fragColor;

float hash(vec3 p) {
    p = fract(p * 0.3183099 + 0.1) * 17.0;
    return fract(p.x * p.y * p.z * (p.x + p.y + p.z));
}

float noise(vec3 x) {
    vec3 i = floor(x), f = fract(x);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(mix(hash(i), hash(i + vec3(1, 0, 0)), f.x), mix(hash(i + vec3(0, 1, 0)), hash(i + vec3(1, 1, 0)), f.x), f.y),
               mix(mix(hash(i + vec3(0, 0, 1)), hash(i + vec3(1, 0, 1)), f.x), mix(hash(i + vec3(0, 1, 1)), hash(i + vec3(1, 1, 1)), f.x), f.y), f.z);
}

bool inside(vec3 p, vec3 lo, vec3 hi) {
    return all(greaterThanEqual(p, lo)) && all(lessThanEqual(p, hi));
}

void main() {
    // An inverted keep box (min > max) keeps everything; an inverted skip box skips nothing.
    if (all(lessThanEqual(uKeepMin, uKeepMax)) && !inside(vLocalPos, uKeepMin, uKeepMax)) discard;
    if (inside(vLocalPos, uSkipMin, uSkipMax)) discard;

    // Mesh normals can vanish where the density gradient is flat; the face normal stands in there.
    vec3 n = dot(vViewNormal, vViewNormal) > 1e-8 ? normalize(vViewNormal) : normalize(cross(dFdx(vViewPos), dFdy(vViewPos)));
    vec3 v = normalize(-vViewPos);
    if (dot(n, v) < 0.0) n = -n;
    float up = (uInvViewRot * n).y;

    vec3 p = vLocalPos * 1.3 + vec3(uTime * 0.12, uTime * 0.05, uTime * 0.09);
    float k = noise(p) * 0.6 + noise(p * 2.7 - uTime * 0.2) * 0.4;
    vec3 hot = mix(vec3(1.0, 0.30, 0.02), vec3(1.0, 0.72, 0.18), smoothstep(0.25, 0.6, k));
    // Darker crust floats on upward faces; sides stay hotter.
    vec3 col = mix(hot, vec3(0.28, 0.07, 0.02), smoothstep(0.62, 0.8, k) * 0.7 * max(up, 0.0));
    float sun = max(dot(n, normalize(uSunDirView)), 0.0) * uDaylight;
    float spec = pow(max(dot(n, normalize(normalize(uSunDirView) + v)), 0.0), 40.0) * uDaylight * 0.25;
    float rim = pow(1.0 - max(dot(n, v), 0.0), 3.0) * 0.3;
    fragColor = vec4(col * (0.9 + 0.15 * sun) + vec3(1.0, 0.5, 0.1) * rim + spec, 1.0);
}
