// Form of the dynamic protocol types, chosen by ?protocol=KEY_VERSION. The program calls
// window.loadFromJson, saveAsJson, revert and updateStromkreistabelle; the page calls
// window.native (set by the program after each load) for attachment files and the circuit table.
(function() {
	var ADDRESS = [['Kunden_Nr', 'Kundennummer'], ['auftragsnummer', 'Auftrags-Nr.'], ['Auftraggeber_1', 'Auftraggeber'],
		['Auftraggeber_2', ''], ['Auftraggeber_3', ''], ['Auftraggeber_4', ''], ['Auftraggeber_5', '']];
	// kinds: text (default), check, date, io (keys <key>IO and <key>NIO), value (text and io), area, circuits
	var TYPES = {
		P003_2: { title: 'Prüfprotokoll Elektrische Geräte (DIN VDE 0701-0702)', sections: [
			['Auftrag', ADDRESS],
			['Gerät', [['bezeichnung', 'Bezeichnung'], ['hersteller', 'Hersteller'], ['typ', 'Typ'], ['fabriknr', 'Fabrik-Nr.'],
				['inventarnr', 'Inventar-Nr.'], ['nennspannung', 'Nennspannung (V)'], ['nennstrom', 'Nennstrom (A)'],
				['nennleistung', 'Nennleistung (W)'], ['frequenz', 'Frequenz (Hz)'], ['phasig1', '1-phasig', 'check'],
				['phasig2', '2-phasig', 'check'], ['phasig3', '3-phasig', 'check'], ['schutzklasse0', 'Schutzklasse 0', 'check'],
				['schutzklasse1', 'Schutzklasse I', 'check'], ['schutzklasse2', 'Schutzklasse II', 'check'],
				['schutzklasse3', 'Schutzklasse III', 'check']]],
			['Prüfgerät', [['seriennummer', 'Typ'], ['fabrikat', 'Hersteller'], ['kalibriert', 'Kalibriert am', 'date']]],
			['Sichtprüfung', [['isolierungvorhanden', 'Isolierung', 'io'], ['leitungen', 'Leitungen und Stecker', 'io'],
				['netzstecker', 'Netzstecker, Anschlussklemmen und -adern', 'io'], ['biegeschutz', 'Biegeschutz', 'io'],
				['zugentlastung', 'Zugentlastung der Anschlussleitung', 'io'], ['befestigungen', 'Befestigungen, Leitungshalterungen', 'io'],
				['schutzabdeckungen', 'Gehäuse und Schutzabdeckungen', 'io'], ['luftfilter', 'Luftfilter', 'io'],
				['dichtigkeit', 'Dichtigkeit von Behältern', 'io'], ['bedienbarkeit', 'Bedienbarkeit von Schaltern', 'io'],
				['lesbarkeit', 'Bemessungsdaten und Stellungsanzeigen', 'io'], ['ueberlastung', 'Überlastung, unsachgemäße Anwendung', 'io'],
				['eingriffe', 'Unzulässige Eingriffe oder Veränderungen', 'io'], ['verschmutzung', 'Verschmutzung, Korrosion, Alterung', 'io'],
				['verstopfung', 'Kühlungsöffnungen frei', 'io']]],
			['Messungen', [['schutzleiterwiderstand', 'Schutzleiterwiderstand (Ω)', 'value'], ['isolationswiderstand', 'Isolationswiderstand (MΩ)', 'value'],
				['messunngnichtmoeglich', 'R-ISO technisch nicht möglich', 'check'], ['schutzleiterstrom', 'Schutzleiterstrom (mA)', 'value'],
				['beruehrungsstrom', 'Berührungsstrom (mA)', 'value'], ['ausloesezeit', 'PRCD-Auslösezeit (ms)', 'value']]],
			['Ergebnis', [['keinemaengel', 'Keine Mängel festgestellt', 'check'], ['maengelreparatur', 'Mängel durch Prüfung beseitigt', 'check'],
				['maengelhingewiesen', 'Auf Mängel hingewiesen', 'check'], ['nichtweiterverwendet', 'Gerät darf nicht weiter verwendet werden', 'check'],
				['prüfplaketteangebracht', 'Prüfplakette angebracht', 'check'], ['bemerkung', 'Bemerkungen', 'area']]]]},
		P013_1: { title: 'Prüfprotokoll Elektrische Ausrüstung von Maschinen (DIN EN 60204-1)', sections: [
			['Auftrag', ADDRESS],
			['Maschine', [['maschine', 'Bezeichnung'], ['hersteller', 'Hersteller'], ['typ', 'Typ'], ['seriennummer', 'Serien-Nr.'],
				['baujahr', 'Baujahr'], ['nennspannung', 'Nennspannung (V)']]],
			['Prüfung', [['schutzleiterwiderstand', 'Schutzleiterwiderstand (Ω)', 'value'], ['isolationswiderstand', 'Isolationswiderstand (MΩ)', 'value'],
				['notaus', 'Not-Aus-Funktion', 'io'], ['pruefer', 'Prüfer'], ['pruefdatum', 'Prüfdatum', 'date'], ['bemerkung', 'Bemerkungen', 'area']]],
			['Stromkreise', [['stromkreistabelle', '', 'circuits']]]]}
	};
	var CHUNK = 65536; // base64 characters per transferFile call, a multiple of 4
	var protocol = (/[?&]protocol=([^&]*)/.exec(location.search) || [])[1];
	var type = TYPES[protocol];
	var data = {};
	var saved = '{}';
	var added = []; // files written since the last save: revert deletes them
	var removed = []; // files taken off the list: deleted at the next save

	function el(tag, parent, text) {
		var node = document.createElement(tag);
		if (text) {
			node.textContent = text;
		}
		if (parent) {
			parent.appendChild(node);
		}
		return node;
	}

	function bind(input, key) {
		input.name = key;
		if (input.type == 'checkbox') {
			input.checked = data[key] === true;
			input.onchange = function() {
				data[key] = input.checked;
			};
			if (data[key] !== true) {
				data[key] = false;
			}
		} else {
			input.value = data[key] == null ? '' : data[key];
			input.oninput = function() {
				data[key] = input.value;
			};
		}
		return input;
	}

	function check(cell, key, text) {
		var label = el('label', cell);
		var box = el('input', label);
		box.type = 'checkbox';
		bind(box, key);
		label.appendChild(document.createTextNode(' ' + text + ' '));
	}

	function render() {
		var form = document.getElementById('form');
		form.innerHTML = '';
		type.sections.forEach(function(section) {
			var set = el('fieldset', form);
			el('legend', set, section[0]);
			var table = el('table', set);
			section[1].forEach(function(field) {
				var key = field[0], kind = field[2] || 'text';
				var tr = table.insertRow();
				tr.insertCell().textContent = field[1];
				var cell = tr.insertCell();
				if (kind == 'check') {
					check(cell, key, '');
				} else if (kind == 'io' || kind == 'value') {
					if (kind == 'value') {
						bind(el('input', cell), key);
					}
					check(cell, key + 'IO', 'i.O.');
					check(cell, key + 'NIO', 'n.i.O.');
				} else if (kind == 'area') {
					bind(el('textarea', cell), key);
				} else if (kind == 'circuits') {
					circuits(cell, key);
				} else {
					var input = el('input', cell);
					input.type = kind;
					bind(input, key);
				}
			});
		});
		renderFiles();
	}

	function circuits(cell, key) {
		var table = el('table', cell);
		table.className = 'circuits';
		table.innerHTML = '<tr><th>Nr.</th><th>Zielbezeichnung</th><th>Kabeltyp</th><th>Querschnitt</th><th>I<sub>n</sub></th></tr>';
		((data[key] || {}).rows || []).forEach(function(row) {
			var tr = table.insertRow();
			['number', 'zielbezeichnung', 'kabelTyp', 'leiterQuerschnitt', 'ueberstrom_I_n'].forEach(function(column) {
				tr.insertCell().textContent = row[column] == null ? '' : row[column];
			});
		});
		el('button', cell, 'Stromkreistabelle öffnen').onclick = function() {
			window.native.openStromkreistabelle(data[key] ? JSON.stringify(data[key]) : '');
		};
	}

	function renderFiles() {
		var list = document.getElementById('files');
		list.innerHTML = '';
		(data.anhaenge || []).forEach(function(name, index) {
			var item = el('li', list, name + ' ');
			el('button', item, 'Entfernen').onclick = function() {
				data.anhaenge.splice(index, 1);
				removed.push(name);
				renderFiles();
			};
		});
	}

	// writes the file into the protocol's attachments folder, in base64 chunks
	window.attachFile = function(file) {
		var name = file.name.replace(/[^A-Za-z0-9._-]/g, '_');
		data.anhaenge = data.anhaenge || [];
		for (var i = 2; data.anhaenge.indexOf(name) >= 0; i++) {
			name = i + '_' + name.replace(/^\d+_/, '');
		}
		var reader = new FileReader();
		reader.onload = function() {
			var base64 = reader.result.substring(reader.result.indexOf(',') + 1);
			var ok = window.native.startFileTransfer(name);
			for (var pos = 0; ok && pos < base64.length; pos += CHUNK) {
				ok = window.native.transferFile(name, base64.substring(pos, pos + CHUNK));
			}
			ok = window.native.endFileTransfer(name) && ok;
			document.getElementById('fileStatus').textContent = ok ? '' : name + ' konnte nicht gespeichert werden';
			if (ok) {
				data.anhaenge.push(name);
				added.push(name);
				renderFiles();
			}
		};
		reader.readAsDataURL(file);
	};

	window.loadFromJson = function(json, isCopy) {
		data = JSON.parse(json);
		saved = JSON.stringify(data);
		added = [];
		removed = [];
		render();
	};

	window.saveAsJson = function() {
		removed.forEach(function(name) {
			window.native.deleteFile(name);
		});
		added = [];
		removed = [];
		saved = JSON.stringify(data);
		return saved;
	};

	window.revert = function() {
		added.forEach(function(name) {
			window.native.deleteFile(name);
		});
		window.loadFromJson(saved, false);
	};

	window.updateStromkreistabelle = function(json) {
		data.stromkreistabelle = json ? JSON.parse(json.split('\r\n')[0]) : null;
		render();
	};

	if (!type) {
		document.getElementById('title').textContent = 'Unbekannter Protokolltyp ' + protocol;
		return;
	}
	document.getElementById('title').textContent = type.title;
	document.getElementById('attachments').hidden = false;
	document.getElementById('file').onchange = function() {
		Array.prototype.forEach.call(this.files, window.attachFile);
		this.value = '';
	};
	render();
})();
