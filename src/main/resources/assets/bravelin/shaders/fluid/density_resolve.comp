#version 430 core
// Counts to density (1.0 = a full cell at rest); every texel is written, cells in solid voxels are emptied.
layout(local_size_x = 4, local_size_y = 4, local_size_z = 4) in;
layout(std430, binding = 11) readonly buffer Counts { uint counts[]; };
layout(std430, binding = 18) readonly buffer Bricks { uint bricks[]; };
layout(binding = 0, r16f) writeonly uniform image3D uField;
layout(binding = 16) uniform sampler3D uSolids;
uniform ivec3 uGridDims;
uniform float uGridCell;
uniform vec3 uGridOrigin;
uniform float uInvFullCount;
uniform ivec3 uVolumeSize;

void main() {
    ivec3 c = ivec3(gl_GlobalInvocationID);
    if (any(greaterThanEqual(c, uGridDims))) return;
    ivec3 bricksDims = (uGridDims + 7) / 8;
    ivec3 k = c / 8;
    float d = 0.0;
    if (bricks[k.x + bricksDims.x * (k.y + bricksDims.y * k.z)] != 0u) {
        d = float(counts[c.x + uGridDims.x * (c.y + uGridDims.y * c.z)]) * uInvFullCount;
        ivec3 v = ivec3(floor(uGridOrigin + (vec3(c) + 0.5) * uGridCell));
        if (all(greaterThanEqual(v, ivec3(0))) && all(lessThan(v, uVolumeSize))
                && texelFetch(uSolids, v, 0).r > 0.0) {
            d = 0.0;
        }
    }
    imageStore(uField, c, vec4(min(d, 64.0)));
}
