#version 430 core
// Mesh water: front normal and depth from the surface target, thickness to the back face or the world.
in vec2 vUv;
layout(binding = 16) uniform sampler2D uSurface;
layout(binding = 17) uniform sampler2D uBackDepth;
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

void main() {
    vec4 scene = texture(uScene, vUv);
    ivec2 px = ivec2(gl_FragCoord.xy);
    vec4 surface = texelFetch(uSurface, px, 0);
    float front = surface.w;
    float world = sceneDistance(vUv);
    if (front <= 0.0 || world < front - 0.05) {
        oColor = scene;
        return;
    }
    float back = texelFetch(uBackDepth, px, 0).r;
    float thickness = clamp((back > front ? min(back, world) : world) - front, 0.05, 64.0);
    vec3 ray = viewAt(vUv, 0.5);
    oColor = vec4(shade(vUv, normalize(surface.xyz), ray / -ray.z * front, thickness), scene.a);
}
