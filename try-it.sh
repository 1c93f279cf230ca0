#!/usr/bin/env bash
# Try it: builds and installs the plugin, starts the registry, copies example/ into a scratch git repository on
# branch dev tagged v1.0, runs kubeSetup and then build kubeDeploy there with stubs/ first on PATH, and shows what
# came out.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mvn -B -q -f "$here/stubs/jib/pom.xml" install
mvn -B -q -f "$here/pom.xml" install -DskipTests
"$here/registry.sh"
work=$(mktemp -d)
cp -r "$here/example/." "$work"
cd "$work"
git init -q -b dev && git add . && git -c user.name=try -c user.email=try@localhost commit -qm example && git tag v1.0
export PATH="$here/stubs:$PATH" KUBECTL_STUB_STATE="$work/build/kubectl-stub"
gradle kubeSetup -PdockerPassword=secret
gradle build kubeDeploy
for f in build/kube/*; do echo "== $f"; cat "$f"; echo; done
echo "== the kubectl stand-in's objects"
(cd "$KUBECTL_STUB_STATE" && find . -name '*.yaml' | sort)
echo "== the registry's tags"
curl -s http://127.0.0.1:5000/v2/shop/com.example/tags/list
echo
