#!/usr/bin/env python3
"""Stand-in for the TV's adbd (ADB over the network on 127.0.0.1:5555).

The TV's own adbd is not available here. This stand-in speaks the ADB wire protocol the way
LocalAdb.kt speaks it: 24-byte little-endian headers (command, arg0, arg1, length, byte sum,
magic = ~command), CNXN, AUTH token / signature / RSA public key, OPEN of `shell:...`, then
OKAY / WRTE / CLSE. It never runs a shell command: it appends each one to the log and answers
with the text adbd gives for it (dpm set-device-owner, pm uninstall, pm list ..., dumpsys
account), so the app's own parsing runs. Python 3 standard library only.

    python3 stubs/adbd.py --port 5555 --log /tmp/adbd.log

  --auth allow     (default) a new public key is allowed as if the user pressed Allow; known
                   keys (--keys file) pass by signature at once
  --auth refuse    the connection is closed after the public key (the user declined)
  --reply 'PREFIX=TEXT'   answer TEXT (\\n for newlines) to commands starting with PREFIX,
                   e.g. --reply 'dpm set-device-owner=Error: already provisioned'
"""
import argparse
import base64
import os
import secrets
import socketserver
import struct
import sys
import threading

CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = (struct.unpack("<I", w)[0] for w in
                                      (b"CNXN", b"AUTH", b"OPEN", b"OKAY", b"CLSE", b"WRTE"))
AUTH_TOKEN, AUTH_SIGNATURE, AUTH_RSAPUBLICKEY = 1, 2, 3
SHA1_PREFIX = bytes.fromhex("3021300906052b0e03021a05000414")
BANNER = b"device::ro.product.name=tv;ro.product.model=TV;ro.product.device=tv;features=shell_v2\0"


def answer(cmd, replies):
    """The text adbd's shell prints for cmd."""
    for prefix, text in replies:
        if cmd.startswith(prefix):
            return text
    w = cmd.split()
    if cmd.startswith("dpm set-device-owner") and len(w) > 2:
        pkg, _, cls = w[2].partition("/")
        comp = pkg + "/" + (pkg + cls if cls.startswith(".") else cls)
        return ("Success: Device owner set to package ComponentInfo{%s}\n"
                "Active admin set to component {%s}\n" % (comp, comp))
    if cmd.startswith("pm uninstall"):
        return "Success\n"
    if cmd.startswith("pm remove-user"):
        return "Success: removed user\n"
    if cmd == "pm list features":
        return ("feature:android.hardware.wifi\nfeature:android.software.device_admin\n"
                "feature:android.software.leanback\n")
    if cmd == "pm list users":
        return "Users:\n\tUserInfo{0:Owner:c13} running\n"
    if cmd == "dumpsys account":
        return "User UserInfo{0:Owner:c13}:\n  Accounts: 0\n"
    # appops set, pm grant, settings put and other commands print nothing.
    return ""


def key_of(blob):
    """(n, e) from adb's 524-byte public key blob (64 words n, n0inv, rr, exponent)."""
    raw = base64.b64decode(blob.split(b" ")[0].rstrip(b"\0"))
    return int.from_bytes(raw[8:264], "little"), int.from_bytes(raw[520:524], "little")


def verified(sig, token, keys):
    """True when sig is a PKCS#1 v1.5 signature of the SHA-1 DigestInfo of token by a known key."""
    for n, e in keys:
        size = (n.bit_length() + 7) // 8
        if len(sig) != size:
            continue
        m = pow(int.from_bytes(sig, "big"), e, n).to_bytes(size, "big")
        want = SHA1_PREFIX + token
        if m.startswith(b"\0\1\xff") and m.endswith(b"\0" + want) and \
                set(m[2:size - len(want) - 1]) == {0xFF}:
            return True
    return False


class Handler(socketserver.BaseRequestHandler):
    cfg = None
    lock = threading.Lock()

    def send(self, cmd, a0, a1, data=b""):
        self.request.sendall(struct.pack("<6I", cmd, a0, a1, len(data), sum(data) & 0xFFFFFFFF,
                                         cmd ^ 0xFFFFFFFF) + data)

    def recv(self):
        def exact(k):
            buf = b""
            while len(buf) < k:
                part = self.request.recv(k - len(buf))
                if not part:
                    raise EOFError
                buf += part
            return buf
        cmd, a0, a1, ln, _, _ = struct.unpack("<6I", exact(24))
        return cmd, a0, a1, exact(ln) if ln else b""

    def log(self, line):
        with self.lock, open(self.cfg.log, "a", encoding="utf-8") as fh:
            fh.write(line + "\n")

    def handle(self):
        try:
            cmd, _, _, _ = self.recv()
            if cmd != CNXN:
                return
            token = secrets.token_bytes(20)
            self.send(AUTH, AUTH_TOKEN, 0, token)
            while True:
                cmd, a0, _, data = self.recv()
                if cmd != AUTH:
                    return
                if a0 == AUTH_SIGNATURE:
                    if verified(data, token, self.cfg.known()):
                        break
                    token = secrets.token_bytes(20)
                    self.send(AUTH, AUTH_TOKEN, 0, token)
                elif a0 == AUTH_RSAPUBLICKEY:
                    self.log("AUTH public key " + data.rstrip(b"\0").split(b" ", 1)[-1].decode())
                    if self.cfg.auth == "refuse":
                        return
                    self.cfg.remember(data.rstrip(b"\0"))
                    break
            self.send(CNXN, 0x01000000, 256 * 1024, BANNER)
            remote = 0
            while True:
                cmd, a0, a1, data = self.recv()
                if cmd == OPEN:
                    remote += 1
                    service = data.rstrip(b"\0").decode("utf-8", "replace")
                    self.log(service)
                    if not service.startswith("shell:"):
                        self.send(CLSE, 0, a0)
                        continue
                    self.send(OKAY, remote, a0)
                    out = answer(service[len("shell:"):], self.cfg.replies).encode()
                    if out:
                        self.send(WRTE, remote, a0, out)
                        while self.recv()[0] != OKAY:
                            pass
                    self.send(CLSE, remote, a0)
                # OKAY and CLSE from the client need no answer.
        except (EOFError, OSError):
            pass


class Config:
    def __init__(self, a):
        self.auth, self.log, self.keys = a.auth, a.log, a.keys
        self.replies = [(p, t.replace("\\n", "\n")) for p, _, t in (r.partition("=") for r in a.reply)]
        self.blobs = []
        if self.keys and os.path.isfile(self.keys):
            with open(self.keys, "rb") as fh:
                self.blobs = [l.strip() for l in fh if l.strip()]

    def known(self):
        return [key_of(b) for b in self.blobs]

    def remember(self, blob):
        self.blobs.append(blob)
        if self.keys:
            with open(self.keys, "ab") as fh:
                fh.write(blob + b"\n")


def main():
    ap = argparse.ArgumentParser(description="adbd stand-in (never runs commands)")
    ap.add_argument("--port", type=int, default=5555)
    ap.add_argument("--log", default="target/adbd.log", help="services opened, one a line")
    ap.add_argument("--keys", default=None, help="allowed public keys file (default: in memory)")
    ap.add_argument("--auth", choices=("allow", "refuse"), default="allow")
    ap.add_argument("--reply", action="append", default=[], metavar="PREFIX=TEXT")
    a = ap.parse_args()
    os.makedirs(os.path.dirname(os.path.abspath(a.log)), exist_ok=True)
    Handler.cfg = Config(a)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    srv = socketserver.ThreadingTCPServer(("127.0.0.1", a.port), Handler)
    print("adbd stand-in on 127.0.0.1:%d log=%s" % (a.port, a.log), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
