#!/usr/bin/env python3
"""Stand-in for the outside servers the app talks to (they can't be reached here).

One HTTPS server on 127.0.0.1 (port 443 by default) answers for every host in stubs/hosts: the
music.163.com web API, yinyueku.cn/api.php, QQ search, the meting API, the qishui playlist page, the
backup source (www.gequbao.com/api), the update host, cover images (generated PNGs) and audio
(generated WAVs). Every answer is computed from the request and stubs/catalog.json.

At start it makes a certificate for those names (openssl) and a JVM trust store holding it
(keytool), in the state folder, then prints "ready". Point the JVM at it with
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=<state>/truststore.jks
  -Djavax.net.ssl.trustStorePassword=changeit

Usage: python3 stubs/server.py [state folder, default target/stub] [port, default 443]
A GET of /__stub/fail?host=H&on=1 (any host) makes host H answer 503 until on=0.
"""
import hashlib, json, math, os, re, ssl, struct, subprocess, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
CAT = json.load(open(os.path.join(HERE, "catalog.json"), encoding="utf-8"))
ARTISTS = {a["id"]: a for a in CAT["artists"]}
ALBUMS = {a["id"]: a for a in CAT["albums"]}
SONGS = {s["id"]: s for s in CAT["songs"]}
PLAYLISTS = {p["id"]: p for p in CAT["playlists"]}
METING = "https://api.injahow.cn/meting/"
FAILING = set()


def hosts():
    for line in open(os.path.join(HERE, "hosts")):
        parts = line.split("#")[0].split()
        if len(parts) == 2:
            yield parts[1]


# ---- catalogue views ----
def artist_names(song):
    return [ARTISTS[a]["name"] for a in song["artists"]]


def album_pic(album_id):
    return f"http://p1.music.126.net/{album_id}/{album_id}.jpg"


def in_source(song, source):
    only = song.get("only", [source])
    return source in (only if isinstance(only, list) else [only])


def matches(keyword, *texts):
    text = " ".join(texts).lower()
    return all(t in text for t in keyword.lower().split())


def find_songs(keyword, source="netease"):
    return [s for s in CAT["songs"] if in_source(s, source)
            and matches(keyword, s["name"], " ".join(artist_names(s)), ALBUMS[s["album"]]["name"])]


def page(items, limit, offset):
    return items[offset:offset + limit]


def track(song):  # the newer field names (ar/al)
    al = ALBUMS[song["album"]]
    return {"id": int(song["id"]), "name": song["name"], "dt": 3000,
            "ar": [{"id": int(a), "name": ARTISTS[a]["name"]} for a in song["artists"]],
            "al": {"id": int(al["id"]), "name": al["name"], "picUrl": album_pic(al["id"])}}


def old_track(song):  # the older field names (artists/album)
    al = ALBUMS[song["album"]]
    return {"id": int(song["id"]), "name": song["name"], "duration": 3000,
            "artists": [{"id": int(a), "name": ARTISTS[a]["name"]} for a in song["artists"]],
            "album": {"id": int(al["id"]), "name": al["name"], "picUrl": album_pic(al["id"])}}


def album_json(al):
    artist = ARTISTS[al["artist"]]
    size = sum(1 for s in CAT["songs"] if s["album"] == al["id"] and in_source(s, "netease"))
    return {"id": int(al["id"]), "name": al["name"], "picUrl": album_pic(al["id"]), "size": size,
            "artist": {"id": int(artist["id"]), "name": artist["name"]},
            "artists": [{"id": int(artist["id"]), "name": artist["name"]}]}


def lyric(song):
    artist = " / ".join(artist_names(song))
    return "\n".join(l.replace("{name}", song["name"]).replace("{artist}", artist)
                     for l in CAT["lyrics"][song["lrc"]]) + "\n"


def kugou_hash(song):
    return "KG" + hashlib.md5(song["id"].encode()).hexdigest()[:10].upper()


def kugou_sign(song):
    return hashlib.sha1(("sign:" + song["id"]).encode()).hexdigest()[:16]


def by_kugou_hash(h):
    return next((s for s in CAT["songs"] if kugou_hash(s) == h), None)


def audio_url(song_id):
    return f"https://m701.music.126.net/{song_id}.wav"


# ---- generated media ----
def png(seed):
    h = hashlib.md5(seed.encode()).digest()
    w = 64
    row = b"\x00" + bytes([h[0], h[1], h[2]]) * w
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, w, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * w)) + chunk(b"IEND", b""))


def wav(seed, seconds=3, rate=8000):
    freq = 220 + int(hashlib.md5(seed.encode()).hexdigest()[:4], 16) % 440
    frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                      for i in range(seconds * rate))
    return (b"RIFF" + struct.pack("<I", 36 + len(frames)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
            + b"data" + struct.pack("<I", len(frames)) + frames)


# ---- hosts ----
def netease(path, q):
    if path == "/api/cloudsearch/pc":
        kw, kind = q.get("s", ""), q.get("type", "1")
        limit, offset = int(q.get("limit", "30")), int(q.get("offset", "0"))
        if kind == "10":
            hits = [a for a in CAT["albums"] if matches(kw, a["name"], ARTISTS[a["artist"]]["name"])]
            return {"code": 200, "result": {"albums": [album_json(a) for a in page(hits, limit, offset)]}}
        if kind == "100":
            hits = [a for a in CAT["artists"] if matches(kw, a["name"])]
            return {"code": 200, "result": {"artists": [
                {"id": int(a["id"]), "name": a["name"], "picUrl": f"http://p2.music.126.net/artist/{a['id']}.jpg",
                 "musicSize": sum(1 for s in CAT["songs"] if a["id"] in s["artists"] and in_source(s, "netease"))}
                for a in page(hits, limit, offset)]}}
        if kind == "1000":
            hits = [p for p in CAT["playlists"] if matches(kw, p["name"], p["creator"])]
            return {"code": 200, "result": {"playlists": [
                {"id": int(p["id"]), "name": p["name"], "trackCount": len(p["songs"]),
                 "coverImgUrl": f"http://p2.music.126.net/playlist/{p['id']}.jpg",
                 "creator": {"nickname": p["creator"]}} for p in page(hits, limit, offset)]}}
        hits = find_songs(kw)
        return {"code": 200, "result": {"songCount": len(hits), "songs": [track(s) for s in page(hits, limit, offset)]}}
    if path == "/api/playlist/detail":
        p = PLAYLISTS.get(q.get("id", ""))
        if not p:
            return {"code": 404}
        # like the web endpoint without a login: only the first ten tracks
        return {"code": 200, "result": {"name": p["name"], "tracks": [old_track(SONGS[i]) for i in p["songs"][:10]]}}
    if path == "/api/v6/playlist/detail":
        p = PLAYLISTS.get(q.get("id", ""))
        if not p:
            return {"code": 404}
        return {"code": 200, "playlist": {"name": p["name"], "trackIds": [{"id": int(i)} for i in p["songs"][:int(q.get("n", "1000"))]]}}
    if path in ("/api/song/detail", "/api/song/detail/"):
        ids = [str(i) for i in json.loads(q.get("ids", "[]"))]
        return {"code": 200, "songs": [old_track(SONGS[i]) for i in ids if i in SONGS]}
    m = re.fullmatch(r"/api/artist/albums/(\d+)", path)
    if m:
        albums = [a for a in CAT["albums"] if a["artist"] == m.group(1)]
        return {"code": 200, "hotAlbums": [album_json(a) for a in page(albums, int(q.get("limit", "30")), int(q.get("offset", "0")))]}
    m = re.fullmatch(r"/api/artist/(\d+)", path)
    if m and m.group(1) in ARTISTS:
        songs = [s for s in CAT["songs"] if m.group(1) in s["artists"] and in_source(s, "netease")]
        return {"code": 200, "artist": {"name": ARTISTS[m.group(1)]["name"]}, "hotSongs": [track(s) for s in songs]}
    m = re.fullmatch(r"/api/v1/album/(\d+)", path)
    if m and m.group(1) in ALBUMS:
        songs = [s for s in CAT["songs"] if s["album"] == m.group(1) and in_source(s, "netease")]
        return {"code": 200, "album": album_json(ALBUMS[m.group(1)]), "songs": [track(s) for s in songs]}
    if path == "/api/song/lyric":
        s = SONGS.get(q.get("id", ""))
        return {"code": 200, "lrc": {"lyric": lyric(s)}} if s else {"code": 200, "nolyric": True}
    if path == "/api/search/get":
        hits = page(find_songs(q.get("s", "")), int(q.get("limit", "30")), int(q.get("offset", "0")))
        return {"code": 200, "result": {"songs": [old_track(s) for s in hits]}}
    return None


def yinyueku_entry(song, source):
    if source == "kugou":
        h = kugou_hash(song)
        return {"id": h, "name": song["name"], "artist": artist_names(song), "album": ALBUMS[song["album"]]["name"],
                "pic_id": h, "url_id": h, "lyric_id": h, "source": "kugou", "sign": kugou_sign(song)}
    return {"id": song["id"], "name": song["name"], "artist": artist_names(song), "album": ALBUMS[song["album"]]["name"],
            "pic_id": song["album"], "url_id": song["id"], "lyric_id": song["id"], "source": "netease"}


def yinyueku(path, q):
    kind, source = q.get("types"), q.get("source", "netease")
    if kind == "search":
        count, pages = int(q.get("count", "20")), int(q.get("pages", "1"))
        return [yinyueku_entry(s, source) for s in page(find_songs(q.get("name", ""), source), count, (pages - 1) * count)]
    if kind == "playlist":
        p = PLAYLISTS.get(q.get("id", ""))
        return [yinyueku_entry(SONGS[i], source) for i in p["songs"]] if p else []
    song = by_kugou_hash(q.get("id", "")) if source == "kugou" else SONGS.get(q.get("id", ""))
    signed = song is not None and (source != "kugou" or q.get("sign") == kugou_sign(song))
    if kind == "url":
        return {"url": audio_url(song["id"]) if signed else ""}
    if kind == "lyric":
        return {"lyric": lyric(song) if signed else ""}
    return None


def qq(path, q):
    n = int(q.get("n", "20"))
    songs = [{"songmid": "qq" + s["id"], "songid": int(s["id"]), "songname": s["name"],
              "singer": [{"name": a} for a in artist_names(s)],
              "albummid": "00" + s["album"], "albumname": ALBUMS[s["album"]]["name"]}
             for s in page(find_songs(q.get("w", ""), "qq"), n, (int(q.get("p", "1")) - 1) * n)]
    return "callback(" + json.dumps({"code": 0, "data": {"song": {"list": songs}}}, ensure_ascii=False) + ")"


def meting(path, q):
    server, kind, ident = q.get("server", "netease"), q.get("type"), q.get("id", "")
    if kind == "url":
        return ("redirect", audio_url(ident)) if ident in SONGS else None
    if kind == "lrc":
        return ("text", lyric(SONGS[ident])) if ident in SONGS else None
    if kind == "playlist":
        p = PLAYLISTS.get(ident)
        if not p:
            return []
        return [{"name": s["name"], "artist": " / ".join(artist_names(s)),
                 "url": f"{METING}?server={server}&type=url&id={s['id']}", "pic": album_pic(s["album"]),
                 "lrc": f"{METING}?server={server}&type=lrc&id={s['id']}"} for s in (SONGS[i] for i in p["songs"])]
    return None


def qishui(path, q):
    p = PLAYLISTS.get(q.get("playlist_id", ""))
    if path != "/qishui/share/playlist" or not p:
        return None
    data = {"loaderData": {"playlist_page": {"playlistInfo": {"title": p["name"], "public_title": p["name"]},
            "medias": [{"entity": {"track": {"name": SONGS[i]["name"], "duration": 215000,
                                             "artists": [{"name": n} for n in artist_names(SONGS[i])]}}}
                       for i in p["songs"]]}}}
    return ("html", "<html><body><script>window._ROUTER_DATA = "
            + json.dumps(data, ensure_ascii=False) + ";</script></body></html>")


def gequbao(path, q):
    def entry(s):
        return {"id": "gq" + s["id"], "name": s["name"], "artist": " / ".join(artist_names(s)),
                "album": ALBUMS[s["album"]]["name"], "pic": album_pic(s["album"])}
    song = SONGS.get(q.get("id", "")[2:])
    if path == "/api/search":
        return {"list": [entry(s) for s in find_songs(q.get("keyword", ""))]}
    if path == "/api/hot":
        return {"list": [entry(SONGS[i]) for i in CAT["hot"]]}
    if path == "/api/url" and song:
        return {"url": audio_url(song["id"])}
    if path == "/api/lyric" and song:
        return {"lrc": lyric(song)}
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body, kind="application/json; charset=utf-8", extra=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/__stub/fail":
            (FAILING.add if q.get("on", "1") == "1" else FAILING.discard)(q.get("host", ""))
            return self.send(200, json.dumps(sorted(FAILING)))
        if host in FAILING:
            return self.send(503, "{}")
        try:
            result = self.route(host, url.path, q)
        except (KeyError, ValueError, IndexError):
            result = None
        if result is None:
            return self.send(404, "{}")
        if isinstance(result, tuple):
            kind, value = result
            if kind == "redirect":
                return self.send(302, "", extra=[("Location", value)])
            if kind == "png":
                return self.send(200, value, "image/png")
            if kind == "wav":
                return self.send(200, value, "audio/wav")
            return self.send(200, value, "text/html; charset=utf-8" if kind == "html" else "text/plain; charset=utf-8")
        if isinstance(result, str):
            return self.send(200, result, "text/javascript; charset=utf-8")
        return self.send(200, json.dumps(result, ensure_ascii=False))

    def route(self, host, path, q):
        if host == "music.163.com":
            return netease(path, q)
        if host == "yinyueku.cn" and path == "/api.php":
            return yinyueku(path, q)
        if host == "c.y.qq.com" and path == "/soso/fcgi-bin/client_search_cp":
            return qq(path, q)
        if host == "api.injahow.cn" and path.startswith("/meting"):
            return meting(path, q)
        if host == "music.douyin.com":
            return qishui(path, q)
        if host == "www.gequbao.com":
            return gequbao(path, q)
        if host == "update.shengyu.app" and path == "/latest.json":
            return {"version": CAT["version"]}
        if host.endswith(".music.126.net") and path.endswith(".wav"):
            ident = path.rsplit("/", 1)[-1][:-4]
            return ("wav", wav(ident)) if ident in SONGS else None
        if host.endswith(".music.126.net") or host == "y.gtimg.cn":
            return ("png", png(path))
        return None


def make_certificate(state):
    os.makedirs(state, exist_ok=True)
    key, cert, store = (os.path.join(state, n) for n in ("key.pem", "cert.pem", "truststore.jks"))
    san = ",".join("DNS:" + h for h in hosts()) + ",IP:127.0.0.1"
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", key,
                    "-out", cert, "-subj", "/CN=shengyu-stub", "-addext", "subjectAltName=" + san],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", store,
                    "-storepass", "changeit", "-storetype", "JKS"], check=True, capture_output=True)
    return key, cert


def main():
    state = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "target", "stub")
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 443
    key, cert = make_certificate(state)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
