/*
 * Builds the JavaScript the local setup page runs to get its bridge. State from the app is baked
 * into the script as a literal, and window.StargoMobileBridge exposes getters over it. It also
 * exposes actions that post JSON messages on window.StargoSetupChannel. Only connectCompany waits
 * for an answer, matching the channel's replies to requests by id; every other action is one-way
 * and returns whether the message could be posted.
 */
package com.jalbelia.mobile

object LocalPageBridge {
    /**
     * stateJson is pasted in as a JS expression and its properties are read, so it must be a JSON
     * object. Invalid JSON or null makes the script fail, and no bridge is installed. Any
     * recentCompanies entry that is not a string is dropped.
     */
    fun build(stateJson: String): String {
        // Keep the embedded JSON from closing the script or breaking the JS source.
        val safeState = stateJson
            .replace("<", "\\u003c")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        // The script does nothing in a subframe. Request ids run local-1, local-2 and so on per
        // page. post returns false when the channel or its postMessage is missing or throws.
        // connectCompany always resolves: with the reply's result, with a failure after 15000 ms,
        // or at once if posting fails. A reply counts only while its id is pending and result.ok
        // is a boolean, so one arriving after the timeout is ignored. removeRecentCompany trims
        // its input and posts it. Only if posting succeeded does it drop matching origins
        // case-insensitively and set lastCompany to the first remaining entry or ''.
        return """
        (function() {
          if (window.top !== window) return;
          var state = $safeState;
          var channel = window.StargoSetupChannel;
          var pending = Object.create(null);
          var sequence = 0;
          var recent = Array.isArray(state.recentCompanies)
            ? state.recentCompanies.filter(function(value) { return typeof value === 'string'; })
            : [];

          function stringValue(value) {
            return typeof value === 'string' ? value : '';
          }
          function failure(message) {
            return {ok: false, error: message};
          }
          function nextId() {
            sequence += 1;
            return 'local-' + sequence;
          }
          function post(id, action, value) {
            if (!channel || typeof channel.postMessage !== 'function') return false;
            var message = {id: id, action: action};
            if (typeof value !== 'undefined') message.value = value;
            try {
              channel.postMessage(JSON.stringify(message));
              return true;
            } catch (_error) {
              return false;
            }
          }
          function mutate(action, value) {
            return post(nextId(), action, value);
          }
          function connectCompany(origin) {
            return new Promise(function(resolve) {
              var id = nextId();
              var timer = setTimeout(function() {
                if (!pending[id]) return;
                delete pending[id];
                resolve(failure('连接超时，请检查网络后重试。'));
              }, 15000);
              pending[id] = {resolve: resolve, timer: timer};
              if (!post(id, 'connectCompany', stringValue(origin))) {
                clearTimeout(timer);
                delete pending[id];
                resolve(failure('安全连接通道不可用，请重启应用后重试。'));
              }
            });
          }
          if (channel && typeof channel.postMessage === 'function') {
            channel.onmessage = function(event) {
              var reply;
              try { reply = JSON.parse(event.data); } catch (_error) { return; }
              if (!reply || typeof reply.id !== 'string') return;
              var request = pending[reply.id];
              if (!request || !reply.result || typeof reply.result.ok !== 'boolean') return;
              delete pending[reply.id];
              clearTimeout(request.timer);
              request.resolve(reply.result);
            };
          }

          window.StargoMobileBridge = {
            getSavedCompany: function() { return stringValue(state.savedCompany); },
            getLastCompany: function() { return stringValue(state.lastCompany); },
            getRecentCompanies: function() { return JSON.stringify(recent); },
            getOfflineReason: function() { return stringValue(state.offlineReason); },
            getWorkspaceMode: function() { return stringValue(state.workspaceMode); },
            getAppVersion: function() { return stringValue(state.appVersion); },
            connectCompany: connectCompany,
            removeRecentCompany: function(value) {
              var target = stringValue(value).trim();
              if (!target) return;
              if (!mutate('removeRecentCompany', target)) return;
              recent = recent.filter(function(origin) {
                return origin.toLowerCase() !== target.toLowerCase();
              });
              state.lastCompany = recent.length ? recent[0] : '';
            },
            switchCompany: function() { return mutate('switchCompany'); },
            signOut: function() { return mutate('signOut'); },
            retryConnection: function() { return mutate('retryConnection'); },
            checkForUpdates: function() { return mutate('checkForUpdates'); }
          };
        })();
        """.trimIndent()
    }
}
