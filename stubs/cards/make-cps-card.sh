#!/usr/bin/env bash
# Bouchon : fabrique la carte CPS du lecteur lecteur-cps (cps.p12, code pin 1234).
# Clé et certificat sous l'alias "signature" ; certificat non chiffré, lisible sans le code pin.
set -e
cd "$(dirname "$0")/lecteur-cps"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -utf8 -keyout key.pem -out cert.pem \
  -subj "/CN=810001234567/SN=DUPONT/GN=Marie/title=Médecin/OU=Cabinet du Dr Dupont, Lyon/OU=Hôpital Édouard Herriot, Lyon"
openssl pkcs12 -export -name signature -inkey key.pem -in cert.pem -certpbe NONE -passout pass:1234 -out cps.p12
rm key.pem cert.pem
