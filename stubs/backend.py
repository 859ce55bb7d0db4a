#!/usr/bin/env python3
"""Stand-in for the taxi backend that the app calls (the real one can't be had here).

A small working replacement, standard library only, data in memory: accounts and sessions,
password reset by mail (printed and appended to an outbox file), nearby streets, street search,
rides with a unit assigned from a small fleet, the unit's position, cancel, favourites and comments.
It answers the app's four host names on port 8080 through a proxy setting, so it routes on the path;
the app's https URLs reach it as CONNECT tunnels, and it answers inside them with TLS under a
self-signed certificate for those names, made at start with openssl beside the outbox file
(stub.p12, password "changeit", is the trust store for the client).

    python3 stubs/backend.py PORT [OUTBOX_FILE]      (listens on 127.0.0.1)
"""
import json
import math
import os
import re
import secrets
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

RESET_LINK = "https://www.backend.example:8080/restablecer?token="
COVERAGE_M = 2000  # a point farther than this from every intersection is out of coverage
STEP_M = 150       # how far a unit moves toward its pickup point on each position query

# Quevedo, around the app's default point (-1.0304732, -79.4687006)
INTERSECTIONS = [
    ("Av. 7 de Octubre", "Calle Bolivar", -1.0298, -79.4681, "Centro"),
    ("Av. 7 de Octubre", "Calle Decima Primera", -1.0312, -79.4692, "Centro"),
    ("Calle Bolivar", "Av. June Guzman", -1.0289, -79.4668, "Centro"),
    ("Av. Walter Andrade", "Calle Quinta", -1.0331, -79.4710, "San Camilo"),
    ("Calle Sucre", "Av. Jaime Roldos", -1.0275, -79.4720, "Viva Alfaro"),
    ("Av. Quito", "Calle Septima", -1.0350, -79.4655, "San Jose"),
    ("Av. Guayacanes", "Calle Los Rios", -1.0390, -79.4630, "El Guayacan"),
]
FLEET = [  # unidad, placa, marca, modelo, nombrechofer, celularchofer, latitud, longitud
    ("12", "GBA-1234", "Chevrolet", "Aveo", "Luis Mora", "991234567", -1.0250, -79.4640),
    ("15", "GSC-2051", "Hyundai", "Accent", "Carlos Vera", "987654321", -1.0360, -79.4740),
    ("21", "GBO-7788", "Kia", "Rio", "Ana Zambrano", "998877665", -1.0200, -79.4700),
    ("27", "GTR-4410", "Nissan", "Sentra", "Jorge Cedeno", "993344556", -1.0420, -79.4600),
    ("33", "GQU-9021", "Chevrolet", "Sail", "Marta Lopez", "992211009", -1.0280, -79.4800),
    ("38", "GMN-3307", "Toyota", "Yaris", "Pedro Alava", "995566778", -1.0330, -79.4590),
    ("41", "GLS-6612", "Kia", "Picanto", "Rosa Macias", "996677889", -1.0150, -79.4660),
    ("45", "GHT-5190", "Hyundai", "i10", "Diego Parraga", "997788990", -1.0440, -79.4720),
]

lock = threading.Lock()
accounts = {}        # telefono -> {id, nombre, telefono, email, pass}
sessions = {}        # token -> telefono
reset_tokens = {}    # token -> telefono (removed once used)
rides = {}           # autorizacion -> {telefono, latitud, longitud, unidad, cancelada}
favourites = {}      # telefono -> [favourite]
comments = []
units = {u[0]: {"unidad": u[0], "placa": u[1], "marca": u[2], "modelo": u[3], "nombrechofer": u[4],
                "celularchofer": u[5], "latitud": u[6], "longitud": u[7], "autorizacion": None}
         for u in FLEET}
outbox = sys.argv[2] if len(sys.argv) > 2 else "outbox.txt"


def metres(lat1, lng1, lat2, lng2):
    """Great-circle distance (haversine)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(a))


def to_float(value):
    try:
        return float(str(value).replace(",", "."))
    except ValueError:
        return None


def session(cuenta):
    token = secrets.token_hex(16)
    sessions[token] = cuenta["telefono"]
    return {k: cuenta[k] for k in ("id", "nombre", "telefono", "email")} | {"token": token}


def autoriza(body):
    cuenta = accounts.get(str(body.get("username", "")))
    if cuenta is None or cuenta["pass"] != body.get("pass"):
        return 401, {"mensaje": "Usuario o clave incorrectos"}
    return 200, session(cuenta)


def nuevo_usuario(body):
    telefono = str(body.get("telefono", ""))
    if telefono in accounts:
        return 200, {"id": "0", "telefono": telefono}
    cuenta = {"id": str(len(accounts) + 1), "nombre": body.get("nombre", ""), "telefono": telefono,
              "email": str(body.get("email", "")).strip().lower(), "pass": body.get("pass", "")}
    accounts[telefono] = cuenta
    return 200, session(cuenta)


def solicitar_restablecimiento(body):
    email = str(body.get("email", "")).strip().lower()
    cuenta = next((c for c in accounts.values() if email and c["email"] == email), None)
    if cuenta is None:
        return 404, {"mensaje": "No existe una cuenta con ese correo"}
    token = secrets.token_urlsafe(16)
    reset_tokens[token] = cuenta["telefono"]
    mail = f"Para: {email}\nAsunto: Restablecer clave\nEnlace: {RESET_LINK}{token}\n\n"
    print(mail, end="", flush=True)
    with open(outbox, "a", encoding="utf-8") as f:
        f.write(mail)
    return 200, {"mensaje": "Le enviamos un correo para restablecer su clave"}


def restablecer_clave(body):
    telefono = reset_tokens.pop(str(body.get("token", "")), None)
    if telefono is None:
        return 400, {"mensaje": "El enlace no es valido o ya fue usado"}
    accounts[telefono]["pass"] = body.get("nuevaClave", "")
    return 200, {"mensaje": "Clave restablecida, ya puede iniciar sesion"}


def coordenada(lat, lng):
    lat, lng = to_float(unquote(lat)), to_float(unquote(lng))
    if lat is None or lng is None:
        return 400, {"mensaje": "Coordenadas no validas"}
    cerca = sorted((metres(lat, lng, i[2], i[3]), i) for i in INTERSECTIONS)
    cerca = [{"calle1": i[0], "calle2": i[1], "distancia": round(d)}
             for d, i in cerca if d <= COVERAGE_M][:5]
    return (200, cerca) if cerca else (404, {"mensaje": "Fuera de cobertura"})


def buscardireccion(texto):
    texto = unquote(texto).strip().lower()
    return 200, [{"calle1": i[0], "calle2": i[1], "latitud": i[2], "longitud": i[3], "zona": i[4]}
                 for i in INTERSECTIONS if texto in i[0].lower() or texto in i[1].lower()]


def salvar(body):
    telefono = str(body.get("telefono", ""))
    if any(r["telefono"] == telefono and not r["cancelada"] for r in rides.values()):
        return 200, {"autorizacion": "0"}
    autorizacion = str(1000 + len(rides) + 1)
    rides[autorizacion] = {"telefono": telefono, "latitud": to_float(body.get("latitud", "")),
                           "longitud": to_float(body.get("longitud", "")), "unidad": None,
                           "cancelada": False}
    if body.get("favorito") is True:
        favourites.setdefault(telefono, []).append({
            "calle1": body.get("calle1", ""), "calle2": body.get("calle2", ""),
            "numero": body.get("numero", ""), "observacion": body.get("msgbeepe", ""),
            "latitud": body.get("latitud", ""), "longitud": body.get("longitud", "")})
    return 200, {"autorizacion": autorizacion}


def clientes(telefono, headers):
    auth = headers.get("Authorization", "")
    token = auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""
    telefono = unquote(telefono)
    if sessions.get(token) != telefono:
        return 401, {"mensaje": "Sesion no valida"}
    return 200, favourites.get(telefono, [])


def carrera(autorizacion):
    ride = rides.get(autorizacion)
    if ride is None:
        return 404, {"mensaje": "Carrera no encontrada"}
    if ride["unidad"] is None and not ride["cancelada"] and ride["latitud"] is not None:
        libres = [u for u in units.values() if u["autorizacion"] is None]
        if libres:
            unit = min(libres, key=lambda u: metres(ride["latitud"], ride["longitud"],
                                                    u["latitud"], u["longitud"]))
            unit["autorizacion"] = autorizacion
            ride["unidad"] = unit["unidad"]
    if ride["unidad"] is None or ride["cancelada"]:
        return 200, {"autorizacion": autorizacion, "unidad": ""}
    unit = units[ride["unidad"]]
    return 200, {"autorizacion": autorizacion} | {k: unit[k] for k in (
        "unidad", "placa", "marca", "modelo", "nombrechofer", "celularchofer")}


def estadomovil(unidad):
    unit = units.get(unidad)
    if unit is None:
        return 404, {"mensaje": "Unidad no encontrada"}
    ride = rides.get(unit["autorizacion"])
    if ride is not None:
        falta = metres(unit["latitud"], unit["longitud"], ride["latitud"], ride["longitud"])
        f = 1.0 if falta <= STEP_M else STEP_M / falta
        unit["latitud"] += (ride["latitud"] - unit["latitud"]) * f
        unit["longitud"] += (ride["longitud"] - unit["longitud"]) * f
    return 200, {"unidad": unidad, "latitud": unit["latitud"], "longitud": unit["longitud"]}


def cancelar(autorizacion, body):
    ride = rides.get(autorizacion)
    if ride is None or ride["cancelada"]:
        return 200, {"autorizacion": "0"}
    ride["cancelada"] = True
    if ride["unidad"] is not None:
        units[ride["unidad"]]["autorizacion"] = None
    return 200, {"autorizacion": autorizacion}


def comentario(body):
    comments.append({k: body.get(k, "") for k in ("nombre", "telefono", "comentario")})
    print("Comentario:", json.dumps(comments[-1], ensure_ascii=False), flush=True)
    return 200, {"telefono": body.get("telefono", "")}


ROUTES = [  # method, path pattern, handler(groups..., body or headers)
    ("POST", r"/autoriza", autoriza),
    ("POST", r"/nuevo-usuarioa", nuevo_usuario),
    ("POST", r"/solicitar-restablecimiento", solicitar_restablecimiento),
    ("POST", r"/restablecer-clave", restablecer_clave),
    ("POST", r"/api/servicio/salvara", salvar),
    ("POST", r"/api/servicio/salvarcomentario", comentario),
    ("GET", r"/api/servicio/coordenada/([^/]+)/([^/]+)", coordenada),
    ("GET", r"/api/servicio/buscardireccion/([^/]*)", buscardireccion),
    ("GET", r"/api/servicio/clientesa/([^/]+)", clientes),
    ("GET", r"/api/servicio/carreraa/([^/]+)", carrera),
    ("GET", r"/api/servicio/estadomovil/([^/]+)", estadomovil),
    ("PUT", r"/api/servicio/([^/]+)", cancelar),
]


class Handler(BaseHTTPRequestHandler):
    def handle_method(self, method):
        path = urlsplit(self.path).path  # through a proxy setting the request line has the whole URL
        status, reply = 404, {"mensaje": "No encontrado"}
        try:
            for verb, pattern, fn in ROUTES:
                m = re.fullmatch(pattern, path)
                if verb == method and m:
                    if method == "GET":
                        args = m.groups() + ((self.headers,) if fn is clientes else ())
                    else:
                        length = int(self.headers.get("Content-Length") or 0)
                        body = json.loads(self.rfile.read(length) or b"{}")
                        args = m.groups() + (body,)
                    with lock:
                        status, reply = fn(*args)
                    break
        except ValueError:
            status, reply = 400, {"mensaje": "Peticion no valida"}
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_CONNECT(self):  # an https URL through the proxy setting: TLS inside the tunnel
        self.send_response(200)
        self.end_headers()
        self.request = tls.wrap_socket(self.request, server_side=True)
        self.setup()
        self.close_connection = False

    def do_GET(self):
        self.handle_method("GET")

    def do_POST(self):
        self.handle_method("POST")

    def do_PUT(self):
        self.handle_method("PUT")

    def log_message(self, *args):
        pass


def certificate(folder):
    """Makes the key, the certificate and the client's trust store; returns a server TLS context."""
    key, cert, p12 = (os.path.join(folder, n) for n in ("stub-key.pem", "stub-cert.pem", "stub.p12"))
    names = ",".join("DNS:www.%s.example" % h for h in ("backend", "transporte", "servicio-taxi", "taxiservice"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=backend stub", "-addext", "subjectAltName=" + names,
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run(["openssl", "pkcs12", "-export", "-in", cert, "-inkey", key, "-out", p12,
                    "-passout", "pass:changeit"], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    tls = certificate(os.path.dirname(os.path.abspath(outbox)))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
