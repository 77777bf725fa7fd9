// Stand-in for the game's server (not this project's): serves one plain page on 127.0.0.1 at the port
// of the config.json beside it, with a button that saves a backup through PonteBackup.esporta and a file
// input for the import.
const fs = require('fs');
const http = require('http');
const path = require('path');

const porta = JSON.parse(fs.readFileSync(path.join(__dirname, 'config.json'), 'utf8')).porta || 8080;

const pagina = `<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Nasosan War</title></head>
<body>
<h1>Nasosan War</h1>
<button onclick="PonteBackup.esporta('', JSON.stringify({salvataggio: Date.now()}))">Salva backup</button>
<input type="file" id="importa">
</body></html>`;

http.createServer((richiesta, risposta) => {
    risposta.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    risposta.end(pagina);
}).listen(porta, '127.0.0.1');
