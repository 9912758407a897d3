#!/bin/bash
# Stand-in for the app's own service hosts: makes what is missing under target/stubs/ (a stand-in
# CA, a certificate for the four service names, a stand-in APK, the device data, the test JVM's
# trust store and hosts file) and starts service.py on 127.0.0.1:443 unless it already listens.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$here/../../target/stubs/service
mkdir -p "$out" && cd "$out"
names="service.example www.service.example nl.service.example probe.example"
listening() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }

if [ ! -f ca.pem ]; then
  rm -f server.pem truststore.p12
  openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -days 3650 \
    -subj "/CN=SydeRix stand-in CA" -keyout ca.key -out ca.pem 2>/dev/null
fi
if [ ! -f server.pem ]; then
  openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -days 825 \
    -subj "/CN=service.example" -CA ca.pem -CAkey ca.key -keyout server.key -out server.pem \
    -addext "subjectAltName=$(printf 'DNS:%s,' $names | sed 's/,$//')" \
    -addext "basicConstraints=CA:FALSE" -addext "extendedKeyUsage=serverAuth" 2>/dev/null
fi
[ -f truststore.p12 ] || keytool -importcert -noprompt -alias syderix-stand-in-ca -file ca.pem \
  -keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
[ -f syderix.apk ] || head -c 262144 /dev/urandom > syderix.apk
[ -f devices.json ] || echo '{}' > devices.json
printf '127.0.0.1 localhost\n' > ../hosts
printf '127.0.0.1 %s\n' $names >> ../hosts

listening && exit 0
setsid nohup python3 "$here/service.py" serve >> service.log 2>&1 < /dev/null &
for _ in $(seq 50); do listening && exit 0; sleep 0.2; done
echo "service stand-in did not start; see $out/service.log" >&2
exit 1
