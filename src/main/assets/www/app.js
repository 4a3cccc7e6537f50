'use strict';
(function () {
var $ = function (id) { return document.getElementById(id); };
var v = function (id) { return $(id).value; };
var all = function (sel) { return Array.prototype.slice.call(document.querySelectorAll(sel)); };
var enc = encodeURIComponent;
var none = function () {};
var DAYS = ['L', 'M', 'X', 'J', 'V', 'S', 'D'];
var token = sessionStorage.getItem('token') || '', data = null, timer = null;

function msg(t, err) { $('msg').textContent = t || ''; $('msg').className = err ? 'err' : ''; }

function el(tag, text, props) {
  var e = document.createElement(tag);
  if (text != null) e.textContent = text;
  for (var k in props || {}) e[k] = props[k];
  return e;
}

function run(fn) {
  return new Promise(function (r) { r(fn()); }).catch(function (e) { msg(e.message, true); });
}
function on(id, ev, fn) {
  $(id).addEventListener(ev, function (e) { if (ev === 'submit') e.preventDefault(); run(fn); });
}
function btn(text, fn) { var b = el('button', text); b.addEventListener('click', function () { run(fn); }); return b; }
function clear(id) { var e = $(id); while (e.firstChild) e.removeChild(e.firstChild); return e; }
function row(tb, cells, buttons) {
  var tr = el('tr'), td = el('td');
  cells.forEach(function (c) { tr.appendChild(el('td', c)); });
  (buttons || []).forEach(function (b) { td.appendChild(b); });
  tr.appendChild(td); tb.appendChild(tr);
}
function check(box, value, text, cls, on) {
  var l = el('label'), c = el('input', null, { type: 'checkbox', value: value, className: cls, checked: !!on });
  l.appendChild(c); l.appendChild(document.createTextNode(' ' + text)); $(box).appendChild(l);
}
function checked(cls) { return all('.' + cls).filter(function (c) { return c.checked; }).map(function (c) { return c.value; }); }
function fillSelect(id, items, blank) {
  var s = $(id), old = s.value;
  clear(id);
  if (blank) s.appendChild(el('option', blank, { value: '' }));
  items.forEach(function (it) { s.appendChild(el('option', it.name || it.originalName || it.id, { value: it.id })); });
  s.value = old;
  if (s.selectedIndex < 0) s.selectedIndex = 0;
}
// Vacía un formulario de alta/edición: campos, id oculto y título.
function reset(f, title) {
  f = $(f); f.reset(); f.querySelector('input[type=hidden]').value = ''; f.querySelector('h3').textContent = title;
}
function nameOf(list, id) {
  var f = list.filter(function (x) { return x.id === id; })[0];
  return f ? (f.name || f.originalName) : (id || '');
}

function api(method, path, body) {
  var o = { method: method, headers: {} };
  if (token) o.headers.Authorization = 'Bearer ' + token;
  if (body instanceof FormData || typeof body === 'string') o.body = body;
  else if (body !== undefined) { o.headers['Content-Type'] = 'application/json'; o.body = JSON.stringify(body); }
  return fetch(path, o).then(function (res) {
    return res.text().then(function (t) {
      var j = {};
      try { j = JSON.parse(t); } catch (e) { /* sin JSON */ }
      if (!res.ok) {
        if (res.status === 401 && path !== '/api/auth/login') showLogin();
        throw new Error(j.error || ('Error ' + res.status));
      }
      return j;
    });
  });
}
function call(method, path, body, ok, after) {
  return api(method, path, body).then(function (j) { msg(ok); loadStatus(); return after ? after(j) : loadData(); });
}
function del(path, what, after) {
  if (confirm('¿Borrar ' + what + '?')) return call('DELETE', path, undefined, 'Borrado: ' + what, after);
}

// ---- sesión ----
function showLogin() {
  token = ''; sessionStorage.removeItem('token');
  clearInterval(timer); timer = null;
  $('app').hidden = true; $('loginSection').hidden = false;
}
function startApp(u) {
  var admin = u.role === 'admin';
  $('who').textContent = (u.displayName || u.username) + ' (' + u.role + ')';
  $('loginSection').hidden = true; $('app').hidden = false;
  all('.adminOnly').forEach(function (s) { s.hidden = !admin; });
  $('exportLink').href = '/api/backup/export?token=' + enc(token);
  loadStatus();
  if (!timer) timer = setInterval(loadStatus, 3000);
  run(loadData);
  if (admin) run(loadUsers);
}
on('loginForm', 'submit', function () {
  return api('POST', '/api/auth/login', { username: v('loginUser'), password: v('loginPass') }).then(function (j) {
    token = j.token; sessionStorage.setItem('token', token);
    $('loginPass').value = ''; msg(''); startApp(j.user);
  });
});
on('logoutBtn', 'click', function () {
  return api('POST', '/api/auth/logout').then(function () { msg('Sesión cerrada.'); }).finally(showLogin);
});

// ---- estado ----
function loadStatus() {
  if (!token) return;
  api('GET', '/api/status').then(function (s) {
    var n = s.nextAlarm, p = s.playback || {};
    $('stTime').textContent = s.serverTime + ' ' + s.serverDate + ' (día ' + s.dayOfWeek + ')';
    $('stEnabled').textContent = s.systemEnabled ? 'Activado' : 'Desactivado';
    $('stProfile').textContent = s.activeProfileName || s.activeProfileId || '';
    $('stHoliday').textContent = s.isHolidayToday ? 'Sí: ' + s.holidayName : 'No';
    $('stNext').textContent = n ? n.name + ' a las ' + n.time + ' (en ' + n.secondsUntil + ' s)' : 'Ninguno';
    $('stPlayback').textContent = p.isPlaying ? 'Sonando ' + p.currentAlarmName + ': ' + p.currentTrackName +
      ' (' + p.elapsedSeconds + ' s)' : 'Parado';
    $('stNet').textContent = (s.localIps || []).join(', ') + ' puerto ' + s.port;
  }).catch(function (e) { msg(e.message, true); });
}

// ---- datos ----
function loadData() {
  return api('GET', '/api/data').then(function (d) {
    data = d;
    fillSelect('profileSel', d.profiles); $('profileSel').value = d.activeProfileId;
    $('sysEnabled').checked = !!d.systemEnabled;
    fillSelect('alertSel', d.specialAlerts);
    fillSelect('alProfile', d.profiles);
    if (!v('alProfile')) $('alProfile').value = d.activeProfileId;
    fillSelect('alAudio', d.audioFiles, '(ninguno)');
    fillSelect('alPlaylist', d.playlists, '(ninguna)');

    var tb = clear('alarmList');
    d.alarms.forEach(function (a) {
      row(tb, [a.time, a.name, a.days.map(function (x) { return DAYS[x - 1]; }).join(' '), a.enabled ? 'Sí' : 'No',
        nameOf(d.profiles, a.profileId),
        a.type === 'playlist' ? 'Lista: ' + nameOf(d.playlists, a.playlistId) : nameOf(d.audioFiles, a.audioId),
        a.durationMode === 'fixed' ? a.durationSeconds + ' s' : 'Hasta el siguiente'], [
        btn('Editar', function () { editAlarm(a); }),
        btn('Probar', function () { return call('POST', '/api/playback/trigger', { alarmId: a.id }, 'Timbre lanzado.', none); }),
        btn('Borrar', function () { return del('/api/alarms/' + enc(a.id), 'el timbre "' + a.name + '"'); })]);
    });

    tb = clear('audioList');
    d.audioFiles.forEach(function (f) {
      row(tb, [f.originalName, Math.round(f.sizeBytes / 1024) + ' KB'], [
        btn('Reproducir', function () {
          $('player').src = '/api/audio/stream/' + enc(f.id) + '?token=' + enc(token);
          return $('player').play();
        }),
        btn('Borrar', function () { return del('/api/audio/' + enc(f.id), 'el audio "' + f.originalName + '"'); })]);
    });
    var keep = checked('plTrack');
    clear('plTracks');
    d.audioFiles.forEach(function (f) { check('plTracks', f.id, f.originalName, 'plTrack', keep.indexOf(f.id) >= 0); });

    tb = clear('playlistList');
    d.playlists.forEach(function (p) {
      row(tb, [p.name, p.trackIds.map(function (t) { return nameOf(d.audioFiles, t); }).join(', '),
        p.shuffle ? 'Aleatoria' : 'En orden'], [
        btn('Editar', function () {
          $('plFormTitle').textContent = 'Editar lista: ' + p.name;
          $('plId').value = p.id; $('plName').value = p.name; $('plShuffle').checked = p.shuffle;
          all('.plTrack').forEach(function (c) { c.checked = p.trackIds.indexOf(c.value) >= 0; });
        }),
        btn('Borrar', function () { return del('/api/playlists/' + enc(p.id), 'la lista "' + p.name + '"'); })]);
    });

    tb = clear('holidayList');
    d.holidays.forEach(function (h) {
      row(tb, [h.name, h.startDate, h.endDate],
        [btn('Borrar', function () { return del('/api/holidays/' + enc(h.id), 'el festivo "' + h.name + '"'); })]);
    });
  });
}

// ---- control ----
on('settingsSave', 'click', function () {
  return call('PUT', '/api/settings/profile', { activeProfileId: v('profileSel'), systemEnabled: $('sysEnabled').checked }, 'Ajustes aplicados.');
});
on('emergencyBtn', 'click', function () {
  return call('POST', '/api/playback/emergency', { alertId: v('alertSel') }, 'Alerta lanzada.', none);
});
on('stopBtn', 'click', function () { return call('POST', '/api/playback/stop', undefined, 'Audio detenido.', none); });
on('profileForm', 'submit', function () {
  return call('POST', '/api/profiles', { name: v('profileName'), description: v('profileDesc') }, 'Perfil creado.')
    .then(function () { $('profileForm').reset(); });
});

// ---- timbres ----
DAYS.forEach(function (d, i) { check('alDays', String(i + 1), d, 'alDay', i < 5); });
all('.alDay').forEach(function (c) { c.defaultChecked = c.checked; });
function editAlarm(a) {
  $('alarmFormTitle').textContent = 'Editar timbre: ' + a.name;
  ['alarmId:id', 'alName:name', 'alTime:time', 'alProfile:profileId', 'alType:type', 'alAudio:audioId',
    'alPlaylist:playlistId', 'alOffset:startOffsetSeconds', 'alDurMode:durationMode', 'alDurSec:durationSeconds',
    'alVolume:volume'].forEach(function (p) { p = p.split(':'); $(p[0]).value = a[p[1]]; });
  $('alEnabled').checked = a.enabled; $('alFade').checked = a.fadeInOut;
  all('.alDay').forEach(function (c) { c.checked = a.days.indexOf(Number(c.value)) >= 0; });
}
function resetAlarm() { reset('alarmForm', 'Nuevo timbre'); if (data) $('alProfile').value = data.activeProfileId; }
on('alResetBtn', 'click', resetAlarm);
function media() {
  return { type: v('alType'), audioId: v('alAudio'), playlistId: v('alPlaylist'), startOffsetSeconds: parseInt(v('alOffset'), 10) || 0 };
}
on('alarmForm', 'submit', function () {
  var b = media(), id = v('alarmId'), t = v('alTime');
  b.name = v('alName'); b.time = t.length === 5 ? t + ':00' : t; b.profileId = v('alProfile');
  b.enabled = $('alEnabled').checked; b.fadeInOut = $('alFade').checked;
  b.days = checked('alDay').map(Number); b.durationMode = v('alDurMode');
  b.durationSeconds = parseInt(v('alDurSec'), 10) || 15; b.volume = parseInt(v('alVolume'), 10) || 100;
  return call(id ? 'PUT' : 'POST', '/api/alarms' + (id ? '/' + enc(id) : ''), b, 'Timbre guardado.').then(resetAlarm);
});
on('alMediaBtn', 'click', function () {
  var id = v('alarmId');
  if (!id) throw new Error('Elija primero un timbre con "Editar".');
  return call('PUT', '/api/alarms/' + enc(id) + '/media', media(), 'Medio del timbre guardado.').then(resetAlarm);
});

// ---- audios y listas ----
on('uploadForm', 'submit', function () {
  var f = $('uploadFile').files[0], fd = new FormData();
  fd.append('file', f, f.name);
  msg('Subiendo...');
  return call('POST', '/api/audio/upload', fd, 'Audio subido: ' + f.name).then(function () { $('uploadForm').reset(); });
});
function resetPlaylist() { reset('playlistForm', 'Nueva lista'); }
on('plResetBtn', 'click', resetPlaylist);
on('playlistForm', 'submit', function () {
  var id = v('plId');
  return call(id ? 'PUT' : 'POST', '/api/playlists' + (id ? '/' + enc(id) : ''),
    { name: v('plName'), trackIds: checked('plTrack'), shuffle: $('plShuffle').checked }, 'Lista guardada.').then(resetPlaylist);
});
on('holidayForm', 'submit', function () {
  return call('POST', '/api/holidays', { name: v('hoName'), startDate: v('hoStart'), endDate: v('hoEnd') }, 'Festivo añadido.')
    .then(function () { $('holidayForm').reset(); });
});

// ---- usuarios ----
function loadUsers() {
  return api('GET', '/api/users').then(function (j) {
    var tb = clear('userList');
    j.users.forEach(function (u) {
      row(tb, [u.username, u.displayName, u.role, u.createdAt || ''], [
        btn('Editar', function () {
          $('userFormTitle').textContent = 'Editar usuario: ' + u.username;
          $('userId').value = u.id; $('uName').value = u.username; $('uName').disabled = true;
          $('uDisplay').value = u.displayName; $('uRole').value = u.role; $('uPass').value = '';
        }),
        btn('Borrar', function () { return del('/api/users/' + enc(u.id), 'el usuario "' + u.username + '"', loadUsers); })]);
    });
  });
}
function resetUser() { reset('userForm', 'Nuevo usuario'); $('uName').disabled = false; }
on('userResetBtn', 'click', resetUser);
on('userForm', 'submit', function () {
  var id = v('userId'), b = { displayName: v('uDisplay'), role: v('uRole') };
  if (v('uPass') || !id) b.password = v('uPass');
  if (!id) b.username = v('uName');
  return call(id ? 'PUT' : 'POST', '/api/users' + (id ? '/' + enc(id) : ''), b, 'Usuario guardado.', loadUsers).then(resetUser);
});

// ---- registro y copia ----
on('logsBtn', 'click', function () {
  return api('GET', '/api/logs').then(function (j) {
    var tb = clear('logList');
    j.logs.forEach(function (l) { row(tb, [l.timestamp, l.username, l.role, l.action, l.details, l.ip]); });
  });
});
on('importBtn', 'click', function () {
  var f = $('importFile').files[0];
  if (!f) throw new Error('Seleccione un archivo de copia.');
  if (!confirm('¿Restaurar la configuración desde "' + f.name + '"?')) return;
  return f.text().then(function (t) { return call('POST', '/api/backup/import', t, 'Copia de seguridad restaurada.'); });
});

// ---- arranque ----
if (token) {
  api('GET', '/api/auth/me').then(function (j) { startApp(j.user); }, function (e) { showLogin(); msg(e.message, true); });
} else {
  showLogin();
}
})();
