#version 430 core
// Underwater fog along each view ray until it leaves the water (near density, or the player's capsule).
in vec2 vUv;
layout(binding = 18) uniform sampler2D uScene;
layout(binding = 19) uniform sampler2D uMainDepth;
layout(binding = 20) uniform sampler3D uDensity;
uniform mat4 uInvProj;
uniform mat3 uInvViewRot;
uniform vec3 uCamLocal;
uniform vec3 uGridOrigin;
uniform ivec3 uGridDims;
uniform float uGridCell;
uniform vec3 uSunDirWorld;
uniform vec3 uSkyColor;
uniform float uDaylight;
uniform float uSkyVisibility;
uniform float uTime;
uniform vec3 uColliderFeet;
uniform float uColliderRadius;
uniform float uColliderHeight;
uniform vec3 uAbsorption;
uniform vec3 uWaterColor;
layout(location = 0) out vec4 oColor;

const vec3 WATER_BLUE = vec3(0.05, 0.2, 0.55);
const int STEPS = 32;

bool inWater(vec3 p) {
    vec3 uvw = (p - uGridOrigin) / (vec3(uGridDims) * uGridCell);
    if (any(lessThan(uvw, vec3(0.0))) || any(greaterThan(uvw, vec3(1.0)))) return true;
    if (uColliderRadius > 0.0) {
        float y = clamp(p.y - uColliderFeet.y, uColliderRadius, max(uColliderHeight - uColliderRadius, uColliderRadius));
        if (distance(p, vec3(uColliderFeet.x, uColliderFeet.y + y, uColliderFeet.z)) < uColliderRadius) return true;
    }
    return texture(uDensity, uvw).r >= 0.2;
}

void main() {
    vec4 scene = texture(uScene, vUv);
    float depth = texture(uMainDepth, vUv).r;
    vec4 far = uInvProj * vec4(vUv * 2.0 - 1.0, max(depth, 1e-7), 1.0);
    vec3 view = far.xyz / far.w;
    float dist = depth <= 0.0 ? 1e4 : length(view);
    vec3 dir = uInvViewRot * normalize(view);
    float reach = min(dist, 48.0);
    float wet = dist;
    bool surfaced = false;
    for (int i = 1; i <= STEPS; i++) {
        float f = float(i) / float(STEPS);
        float t = reach * f * f;
        if (!inWater(uCamLocal + dir * t)) {
            wet = t;
            surfaced = true;
            break;
        }
    }
    float light = max(uDaylight, 0.15) * mix(0.45, 1.0, uSkyVisibility);
    float shimmer = 0.9 + 0.1 * sin(uTime * 1.7 + dot(dir, vec3(9.0, 3.0, 7.0)));
    vec3 water = mix(uWaterColor, WATER_BLUE, 0.6) * light * shimmer
        * (1.0 + 0.5 * max(dot(dir, normalize(uSunDirWorld)), 0.0));
    vec3 transmit = exp(-uAbsorption * wet);
    vec3 col = scene.rgb * vec3(0.6, 0.8, 1.0);
    if (surfaced) col = mix(col, uSkyColor * light, 0.2);
    col = col * transmit + water * (1.0 - transmit);
    oColor = vec4(mix(col, WATER_BLUE * light, 0.15), scene.a);
}
