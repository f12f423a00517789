// Loads the rows of data.json into the local parse-server through its REST API (used by start.sh).
// data.json: { "ClassName": [ { "objectId": "...", "field": value, ... } ] }. A row is created when its
// objectId is absent and updated when a field differs, so a second run adds nothing. A value
// {"__file": "path"} (relative to the project root) is uploaded as a Parse file. "${BRAND}" in a
// string is replaced by BuildConfig.BRAND.
const fs = require('fs');
const path = require('path');

const [dataFile, root] = process.argv.slice(2);
const server = 'http://127.0.0.1:1337/parse';
const headers = { 'X-Parse-Application-Id': process.env.PARSE_APP_ID, 'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY };
const brand = /BRAND = "([^"]*)"/.exec(fs.readFileSync(path.join(root, 'src/main/java/com/cymeria/mydolphin/BuildConfig.java'), 'utf8'))[1];

async function call(method, url, body, type) {
    const res = await fetch(server + url, { method, body, headers: { ...headers, 'Content-Type': type || 'application/json' } });
    const json = await res.json();
    if (!res.ok && json.code !== 101) throw new Error(method + ' ' + url + ': ' + JSON.stringify(json));
    return json;
}

// Key order does not matter when comparing a row with what the server holds.
function canon(value) {
    if (value === null || typeof value !== 'object') return JSON.stringify(value);
    if (Array.isArray(value)) return '[' + value.map(canon).join(',') + ']';
    return '{' + Object.keys(value).sort().map(k => JSON.stringify(k) + ':' + canon(value[k])).join(',') + '}';
}

async function sameFile(existing, content) {
    if (!existing || existing.__type !== 'File') return false;
    const res = await fetch(existing.url);
    return res.ok && Buffer.from(await res.arrayBuffer()).equals(content);
}

async function loadRow(className, row) {
    const old = await call('GET', '/classes/' + className + '/' + row.objectId);
    const changes = {};
    for (const [key, raw] of Object.entries(row)) {
        const value = JSON.parse(JSON.stringify(raw).split('${BRAND}').join(brand));
        if (value && value.__file) {
            const content = fs.readFileSync(path.join(root, value.__file));
            if (await sameFile(old[key], content)) continue;
            const file = await call('POST', '/files/' + path.basename(value.__file), content, 'text/plain');
            changes[key] = { __type: 'File', name: file.name, url: file.url };
        } else if (key !== 'objectId' && canon(old[key]) !== canon(value)) {
            changes[key] = value;
        }
    }
    if (!old.objectId) {
        await call('POST', '/classes/' + className, JSON.stringify({ objectId: row.objectId, ...changes }));
        return 'created';
    }
    if (Object.keys(changes).length === 0) return 'unchanged';
    await call('PUT', '/classes/' + className + '/' + row.objectId, JSON.stringify(changes));
    return 'updated';
}

async function main() {
    // parse-server takes a few seconds to start; wait up to 60 s for its health check.
    for (let i = 0; ; i++) {
        try {
            if ((await (await fetch(server + '/health')).json()).status === 'ok') break;
        } catch (e) {
            // not listening yet
        }
        if (i >= 120) throw new Error('parse-server does not answer on ' + server);
        await new Promise(resolve => setTimeout(resolve, 500));
    }
    const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
    for (const [className, rows] of Object.entries(data)) {
        for (const row of rows) {
            console.log(className + ' ' + row.objectId + ': ' + await loadRow(className, row));
        }
    }
}

main().catch(e => { console.error(e.message); process.exit(1); });
