#version 430 core
// Screen-space water: normal from the blurred depth, refraction, absorption, blue body, sky reflection, sun glint.
in vec2 vUv;
layout(binding = 16) uniform sampler2D uFluidDepth;
layout(binding = 17) uniform sampler2D uThickness;
layout(binding = 18) uniform sampler2D uScene;
layout(binding = 19) uniform sampler2D uMainDepth;
uniform mat4 uInvProj;
uniform mat3 uInvViewRot;
uniform vec3 uSunDirView;
uniform vec3 uSkyColor;
uniform vec3 uHorizonColor;
uniform float uDaylight;
uniform float uSkyVisibility;
uniform vec3 uAbsorption;
uniform vec3 uScatterColor;
uniform float uRefraction;
layout(location = 0) out vec4 oColor;

const vec3 WATER_BLUE = vec3(0.05, 0.2, 0.55);

vec3 viewAt(vec2 uv, float depth) {
    vec4 v = uInvProj * vec4(uv * 2.0 - 1.0, depth, 1.0);
    return v.xyz / v.w;
}

float sceneDistance(vec2 uv) {
    float d = texture(uMainDepth, uv).r;
    return d <= 0.0 ? 1e9 : -viewAt(uv, d).z;
}

vec3 shade(vec2 uv, vec3 n, vec3 p, float thickness) {
    vec3 toEye = normalize(-p);
    vec2 refracted = uv + n.xy * uRefraction * min(thickness, 1.0);
    if (sceneDistance(refracted) < -p.z) refracted = uv;
    float light = max(uDaylight, 0.15) * mix(0.4, 1.0, uSkyVisibility);
    vec3 transmit = exp(-uAbsorption * thickness);
    vec3 col = texture(uScene, refracted).rgb * transmit + uScatterColor * light * (1.0 - transmit);
    col = mix(col, WATER_BLUE * light, 0.25 + 0.6 * (1.0 - exp(-0.6 * thickness)));
    vec3 r = reflect(-toEye, n);
    vec3 sky = mix(uHorizonColor, uSkyColor, clamp((uInvViewRot * r).y, 0.0, 1.0)) * mix(0.25, 1.0, uSkyVisibility);
    float fresnel = 0.02 + 0.98 * pow(1.0 - max(dot(n, toEye), 0.0), 5.0);
    col = mix(col, sky, fresnel);
    return col + pow(max(dot(r, normalize(uSunDirView)), 0.0), 300.0) * uDaylight * uSkyVisibility * 3.0;
}

vec3 fluidPos(ivec2 px, vec2 texel) {
    float d = texelFetch(uFluidDepth, px, 0).r;
    vec3 ray = viewAt((vec2(px) + 0.5) * texel, 0.5);
    return d <= 0.0 ? vec3(0.0) : ray / -ray.z * d;
}

void main() {
    vec4 scene = texture(uScene, vUv);
    ivec2 px = ivec2(gl_FragCoord.xy);
    ivec2 last = textureSize(uFluidDepth, 0) - 1;
    vec2 texel = 1.0 / vec2(last + 1);
    vec3 p = fluidPos(px, texel);
    if (p.z >= 0.0 || sceneDistance(vUv) < -p.z - 0.05) {
        oColor = scene;
        return;
    }
    vec3 dx = vec3(0.0);
    vec3 dy = vec3(0.0);
    for (int s = -1; s <= 1; s += 2) {
        vec3 qx = fluidPos(clamp(px + ivec2(s, 0), ivec2(0), last), texel);
        vec3 qy = fluidPos(clamp(px + ivec2(0, s), ivec2(0), last), texel);
        vec3 ex = (qx - p) * float(s);
        vec3 ey = (qy - p) * float(s);
        if (qx.z < 0.0 && (dx == vec3(0.0) || abs(ex.z) < abs(dx.z))) dx = ex;
        if (qy.z < 0.0 && (dy == vec3(0.0) || abs(ey.z) < abs(dy.z))) dy = ey;
    }
    vec3 n = dx == vec3(0.0) || dy == vec3(0.0) ? vec3(0.0, 0.0, 1.0) : normalize(cross(dx, dy));
    if (dot(n, p) > 0.0) n = -n;
    float thickness = texelFetch(uThickness, px, 0).r;
    oColor = vec4(shade(vUv, n, p, max(thickness, 0.05)), scene.a);
}
