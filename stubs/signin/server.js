// Stand-in for the technician sign-in service that LoginActivity posts to (Auth, Account, ForgotPwd).
// Checks the users in users.json; answers in the shapes LoginActivity parses. Listens on
// 127.0.0.1:8088 (the app setting sign_in_base_url), or on the port given as first argument.
const crypto = require('crypto');
const http = require('http');
const users = require('./users.json');

const port = Number(process.argv[2] || 8088);
const tokens = new Set();

function answer(path, body, token) {
    if (path === '/Auth') {
        if (!body.verificationkey || !body.apikey) return 'unauthorized';
        const issued = crypto.randomBytes(16).toString('hex');
        tokens.add(issued);
        return { token: issued };
    }
    if (!tokens.has(token)) return 'unauthorized';
    if (path === '/Account') {
        const known = users.some(u => u.username === body.Username && u.password === body.Password);
        return known ? { status: 'success' } : 'unauthorized';
    }
    if (path === '/ForgotPwd') {
        return { status: users.some(u => u.email === body.Email) ? 'success' : 'unknown_email' };
    }
    return null;
}

http.createServer((req, res) => {
    let text = '';
    req.on('data', chunk => text += chunk);
    req.on('end', () => {
        let body = {};
        try {
            body = JSON.parse(text || '{}');
        } catch (e) {
            // not JSON: no fields
        }
        const reply = req.method === 'POST' ? answer(req.url, body, req.headers.authorization) : null;
        console.log(req.method + ' ' + req.url + ' -> ' + JSON.stringify(reply));
        if (reply === null) {
            res.writeHead(404).end();
        } else if (typeof reply === 'string') {
            res.writeHead(200, { 'Content-Type': 'text/plain' }).end(reply);
        } else {
            res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify(reply));
        }
    });
}).listen(port, '127.0.0.1');
