#version 430 core
// Stored water (blended, alpha < 1) and lava (opaque) from one draw setup, chosen per vertex.
in vec3 vRel;
in vec3 vPattern;
in vec3 vNormal;
flat in float vLava;
in vec2 vLight;

uniform vec3 uSunDir;
uniform vec3 uSkyColor;
uniform vec3 uHorizonColor;
uniform float uDaylight;
uniform float uTime;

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

void main() {
    vec3 n = normalize(vNormal);
    vec3 v = normalize(-vRel);
    float sky = vLight.x * uDaylight;
    float block = vLight.y;
    if (vLava > 0.5) {
        vec3 p = vPattern * 1.3 + vec3(uTime * 0.12, uTime * 0.05, uTime * 0.09);
        float k = noise(p) * 0.6 + noise(p * 2.7 - uTime * 0.2) * 0.4;
        vec3 hot = mix(vec3(1.0, 0.30, 0.02), vec3(1.0, 0.72, 0.18), smoothstep(0.25, 0.6, k));
        vec3 col = mix(hot, vec3(0.28, 0.07, 0.02), smoothstep(0.62, 0.8, k) * 0.7);
        float sun = max(dot(n, normalize(uSunDir)), 0.0) * sky;
        fragColor = vec4(col * (0.9 + 0.15 * sun), 1.0);
        return;
    }
    // Water: ripples from the world-anchored pattern bend the normal of upward faces.
    vec3 q = vPattern * 2.0 + vec3(0.0, uTime * 0.6, 0.0);
    vec2 ripple = vec2(noise(q + vec3(uTime * 0.4, 0, 0)), noise(q + vec3(5.2, 1.3, uTime * 0.4))) - 0.5;
    n = normalize(n + vec3(ripple.x, 0.0, ripple.y) * 0.25 * max(n.y, 0.0));
    float light = max(max(sky, block * 0.9), 0.04);
    vec3 body = vec3(0.06, 0.22, 0.42) * light + vec3(0.06, 0.04, 0.0) * block;
    vec3 r = reflect(-v, n);
    vec3 reflection = mix(uHorizonColor, uSkyColor, smoothstep(0.0, 0.5, r.y)) * max(vLight.x, 0.15) * max(uDaylight, 0.2);
    float fresnel = 0.02 + 0.98 * pow(1.0 - max(dot(n, v), 0.0), 5.0);
    vec3 sunDir = normalize(uSunDir);
    float spec = pow(max(dot(n, normalize(sunDir + v)), 0.0), 120.0) * step(0.0, sunDir.y) * sky * 2.0;
    vec3 col = mix(body, reflection, fresnel) + spec;
    fragColor = vec4(col, clamp(0.62 + 0.35 * fresnel + spec, 0.0, 0.97));
}
