"""P-256 ECDSA (SHA256withECDSA) signature check shared by the stub servers (Python 3 stdlib only)."""
import base64
import hashlib

P = 0xFFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF
A = P - 3
N = 0xFFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551
G = (0x6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296,
     0x4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5)


def point_add(p1, p2):
    if p1 is None:
        return p2
    if p2 is None:
        return p1
    if p1[0] == p2[0] and (p1[1] + p2[1]) % P == 0:
        return None
    if p1 == p2:
        lam = (3 * p1[0] * p1[0] + A) * pow(2 * p1[1], -1, P) % P
    else:
        lam = (p2[1] - p1[1]) * pow(p2[0] - p1[0], -1, P) % P
    x = (lam * lam - p1[0] - p2[0]) % P
    return x, (lam * (p1[0] - x) - p1[1]) % P


def point_mul(k, point):
    result = None
    while k:
        if k & 1:
            result = point_add(result, point)
        point = point_add(point, point)
        k >>= 1
    return result


def der_read(data, pos):
    """Reads one DER element at pos: returns (tag, content, next position)."""
    tag, length = data[pos], data[pos + 1]
    pos += 2
    if length & 0x80:
        count = length & 0x7F
        length = int.from_bytes(data[pos:pos + count], "big")
        pos += count
    return tag, data[pos:pos + length], pos + length


def public_point(spki_b64):
    """(x, y) of an X.509 SubjectPublicKeyInfo holding an uncompressed P-256 point."""
    _, spki, _ = der_read(base64.b64decode(spki_b64), 0)
    _, _, pos = der_read(spki, 0)              # AlgorithmIdentifier
    tag, bits, _ = der_read(spki, pos)         # BIT STRING: 0x00, 0x04, X, Y
    if tag != 0x03 or bits[1] != 0x04 or len(bits) != 66:
        raise ValueError("not an uncompressed EC point")
    point = (int.from_bytes(bits[2:34], "big"), int.from_bytes(bits[34:66], "big"))
    if (point[1] ** 2 - point[0] ** 3 - A * point[0] - 0x5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B) % P:
        raise ValueError("point not on P-256")
    return point


def verify_signature(spki_b64, message, signature_b64):
    try:
        point = public_point(spki_b64)
        _, seq, _ = der_read(base64.b64decode(signature_b64), 0)
        _, r_bytes, pos = der_read(seq, 0)
        _, s_bytes, _ = der_read(seq, pos)
        r, s = int.from_bytes(r_bytes, "big"), int.from_bytes(s_bytes, "big")
    except (ValueError, IndexError, TypeError):
        return False
    if not (0 < r < N and 0 < s < N):
        return False
    z = int.from_bytes(hashlib.sha256(message).digest(), "big")
    w = pow(s, -1, N)
    xy = point_add(point_mul(z * w % N, G), point_mul(r * w % N, point))
    return xy is not None and xy[0] % N == r
